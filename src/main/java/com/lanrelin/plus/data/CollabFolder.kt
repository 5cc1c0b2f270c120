package com.lanrelin.plus.data

/** Pasta colaborativa. */
data class CollabFolder(
    val id: Int,
    val name: String,
    val ownerId: Int,
    val ownerUsername: String,
    val ownerDisplayName: String?,
    val myRole: String,
    val invitePermission: String,
    val memberCount: Int,
    val itemCount: Int,
    val createdAt: String,
    val coverUrl: String? = null
)
