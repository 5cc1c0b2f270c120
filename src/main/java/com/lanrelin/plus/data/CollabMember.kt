/*
 * Holds one member's identity, role, join time, badges and isMe flag, with nullable displayName
 * and avatarUrl.
 */
package com.lanrelin.plus.data

data class CollabMember(
    val userId: Int,
    val username: String,
    val displayName: String?,
    val avatarUrl: String?,
    val role: String,
    val joinedAt: String,
    val badges: List<Badge>,
    val isMe: Boolean
)
