/*
 * Describes one notification entry as read by Gson. Snake_case JSON keys map onto the properties,
 * and alternate keys such as title, body, poster or link_url let differently shaped payloads fill
 * the same fields.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Gson can use it,
 * which keeps a default such as read_flag 0 or display name "User" wherever the JSON omits that
 * key.
 */
data class NotificationItem(
    val id: Int = 0,
    val type: String = "",
    @SerializedName("comment_id") val comment_id: Int? = null,
    @SerializedName("media_id") val media_id: String? = null,
    @SerializedName("media_type") val media_type: String? = null,
    @SerializedName("read_flag") val read_flag: Int = 0,
    @SerializedName("created_at") val created_at: String = "",
    @SerializedName("from_user_display_name") val from_user_display_name: String = "User",
    @SerializedName("from_user_avatar") val from_user_avatar: String? = null,
    @SerializedName(value = "comment_preview", alternate = ["title"]) val comment_preview: String? = null,
    @SerializedName("from_username") val from_username: String? = null,
    val badges: List<Badge>? = null,
    @SerializedName(value = "message_body", alternate = ["body"]) val messageBody: String? = null,
    @SerializedName(value = "message_image_url", alternate = ["poster", "image_url"]) val messageImageUrl: String? = null,
    @SerializedName(value = "message_link_url", alternate = ["link_url"]) val messageLinkUrl: String? = null,
    @SerializedName(value = "message_link_label", alternate = ["link_label"]) val messageLinkLabel: String? = null,
    @SerializedName(value = "message_priority", alternate = ["priority"]) val messagePriority: String? = null,
)
