/*
 * One crew credit: person id, name and job, which may be missing.
 */
package com.lanrelin.plus.data

data class CrewMember(
    val id: Int = 0,
    val name: String = "",
    val job: String? = null
)
