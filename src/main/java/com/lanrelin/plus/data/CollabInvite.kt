package com.lanrelin.plus.data

/** Convite recebido para uma pasta colaborativa. */
data class CollabInvite(
    val id: Int,
    val folderId: Int,
    val folderName: String,
    val fromUserId: Int,
    val fromUsername: String,
    val fromDisplayName: String?,
    val fromAvatarUrl: String?,
    val fromBadges: List<Badge>,
    val createdAt: String
)
