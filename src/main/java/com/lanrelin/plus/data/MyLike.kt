package com.lanrelin.plus.data

/** Item of "My Likes" — a comment liked by the user (no mediaTitle). */
data class MyLike(
    val likeId: Int,
    val commentId: Int,
    val source: String,
    val mediaId: String,
    val mediaType: String,
    val commentText: String,
    val createdAt: String,
    val likedAt: String,
    val likeCount: Int,
    val authorUsername: String?,
    val authorDisplay: String?,
    val authorAvatar: String?,
    val authorBadges: List<Badge> = emptyList()
)
