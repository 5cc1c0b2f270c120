package com.lanrelin.plus.data

/** Item of "My Comments" — either top-level or reply (parentId != null / parentAuthor* != null). */
data class MyComment(
    val id: Int,
    val source: String,
    val mediaId: String,
    val mediaType: String,
    val commentText: String,
    val likeCount: Int,
    val replyCount: Int,
    val parentId: Int?,
    val parentAuthorUsername: String?,
    val parentAuthorDisplay: String?,
    val createdAt: String,
    val badges: List<Badge> = emptyList(),
    val mediaTitle: String? = null
)
