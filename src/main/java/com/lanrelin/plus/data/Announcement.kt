/*
 * Gson model for one announcement. Snake_case JSON keys map to camelCase fields, and the type,
 * image and action fields may be null.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class Announcement(
    val id: Int,
    val title: String,
    val content: String,
    val type: String?,
    val priority: String,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("action_url") val actionUrl: String?,
    @SerializedName("action_label") val actionLabel: String?,
    @SerializedName("created_at") val createdAt: String
)
