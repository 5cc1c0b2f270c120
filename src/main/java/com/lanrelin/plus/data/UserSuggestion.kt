/*
 * Data holder for a suggested user; badges default to an empty list.
 */
package com.lanrelin.plus.data

data class UserSuggestion(
    val id: Int,
    val username: String,
    val displayName: String?,
    val avatarUrl: String?,
    val badges: List<Badge> = emptyList()
)
