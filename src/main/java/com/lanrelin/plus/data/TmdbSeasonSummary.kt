package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

// An entry of a TV show's "seasons" list.
data class TmdbSeasonSummary(
    @SerializedName("season_number") val seasonNumber: Int,
    @SerializedName("air_date") val airDate: String? = null
)
