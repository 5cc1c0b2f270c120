/*
 * Gson model for one episode's video.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ShortDramaVideo(
    @SerializedName("video_url")  val videoUrl: String,
    @SerializedName("playUrl")    val playUrlLegacy: String? = null,
    val episode: Int,
    val duration: Int = 0
) {
    /**
     * Casts videoUrl to nullable because Gson can leave it null, and falls back to playUrl, then
     * "".
     */
    val realVideoUrl: String get() = if (!(videoUrl as String?).isNullOrEmpty()) videoUrl else (playUrlLegacy ?: "")
}
