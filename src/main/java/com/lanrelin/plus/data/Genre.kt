/*
 * A genre's id and name; unlike its neighbours, neither field has a default.
 */
package com.lanrelin.plus.data

data class Genre(
    val id: Int,
    val name: String
)
