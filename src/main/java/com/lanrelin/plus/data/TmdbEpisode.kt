package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

// One episode of a TMDB season; user-added episodes are stored in the same JSON shape.
data class TmdbEpisode(
    @SerializedName("episode_number") val episodeNumber: Int,
    val name: String?,
    val overview: String?,
    val still_path: String?
)
