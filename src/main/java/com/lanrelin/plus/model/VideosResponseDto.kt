/*
 * A highlight-video reply: ok marks success and data holds the VideoItemDto list.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class VideosResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("data") val data: List<VideoItemDto>? = null
)
