/*
 * Holds one GIF record, with defaults for fields that are absent.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class GiphyGif(
    val id: String = "",
    val title: String = "",
    @SerializedName("preview_url") val previewUrl: String = "",
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0
) {
    /**
     * Uses previewUrl whenever url is blank.
     */
    val fullUrl: String get() = url.ifBlank { previewUrl }
}
