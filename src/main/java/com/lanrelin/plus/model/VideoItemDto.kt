package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * One highlight video; iframe/embed hold the player page, url the watch page.
 */
data class VideoItemDto(
    @SerializedName("videoId") val videoId: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("ownerTitle") val ownerTitle: String? = null,
    @SerializedName("timeUtc") val timeUtc: Long? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("iframe") val iframe: String? = null,
    @SerializedName("embed") val embed: String? = null,
    @SerializedName("url") val url: String? = null
)
