/*
 * Holds a league key alongside its display name as a value.
 */
package com.lanrelin.plus.ui.home

data class LeagueOptionItem(
    val key: String,
    val name: String
)
