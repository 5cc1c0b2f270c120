/*
 * Gson-mapped comment whose fields mostly keep JSON snake_case names; replies holds the same type,
 * so threads form a tree.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * Only like_count and reply_count are var, allowing in-place count updates; imageUrl and
 * attachmentType read several alternate keys but serialize as image_url and attachment_type.
 */
data class Comment(
    val id: Int = 0,
    val user_id: Int = 0,
    val comment_text: String = "",
    val created_at: String = "",
    val username: String = "",
    val display_name: String? = null,
    val avatar_url: String? = null,
    val parent_id: Int? = null,
    var like_count: Int = 0,
    var reply_count: Int = 0,
    val liked_by_me: Boolean = false,
    val badges: List<Badge>? = null,
    val replies: List<Comment>? = null,
    @SerializedName("media_id")
    val media_id: String? = null,
    @SerializedName("media_type")
    val media_type: String? = null,
    @SerializedName("media_title")
    val media_title: String? = null,
    @SerializedName(value = "image_url", alternate = ["media_url", "url", "file_url"])
    val imageUrl: String? = null,
    @SerializedName(value = "attachment_type", alternate = ["type", "attachment"])
    val attachmentType: String? = null
)
