/*
 * Holds one comment read by Gson from snake_case JSON keys; replies nest the same type, so a
 * thread forms a tree.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key yields zero, an empty string, null or an empty
 * list, and parentId stays null when absent.
 */
data class ShortDramaComment(
    val id: Int = 0,

    @SerializedName("comment_text")
    val commentText: String = "",

    @SerializedName("created_at")
    val createdAt: String = "",

    @SerializedName("like_count")
    val likeCount: Int = 0,

    @SerializedName("parent_id")
    val parentId: Int? = null,

    @SerializedName("user_id")
    val userId: Int = 0,

    val username: String = "",

    @SerializedName("display_name")
    val displayName: String? = null,

    @SerializedName("avatar_url")
    val avatarUrl: String? = null,

    // Attachment URL, also accepted under alternate field names.
    @SerializedName(value = "image_url", alternate = ["media_url", "url", "file_url"])
    val imageUrl: String? = null,

    @SerializedName(value = "attachment_type", alternate = ["type", "attachment"])
    val attachmentType: String? = null,

    val badges: List<Badge> = emptyList(),

    val replies: List<ShortDramaComment> = emptyList(),
)
