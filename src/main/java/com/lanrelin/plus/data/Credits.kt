/*
 * Cast and crew of a title; each list defaults to empty.
 */
package com.lanrelin.plus.data

data class Credits(
    val cast: List<CastMember> = emptyList(),
    val crew: List<CrewMember> = emptyList()
)
