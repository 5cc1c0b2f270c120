/*
 * Holds one episode record; Gson maps the JSON keys episode_id, episode_number and video_url onto
 * its properties.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class CustomDramaEpisode(
    val id: Int = 0,
    @SerializedName("episode_id") val episodeId: String = "",
    @SerializedName("episode_number") val episodeNumber: Int = 1,
    @SerializedName("video_url") val videoUrl: String = ""
)
