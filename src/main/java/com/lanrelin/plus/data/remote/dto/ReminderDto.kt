package com.lanrelin.plus.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * A single reminder item as returned by the backend.
 */
data class ReminderDto(
    @SerializedName("tmdb_id")      val tmdbId: Int,
    @SerializedName("media_type")   val mediaType: String,
    @SerializedName("release_date") val releaseDate: String,
    @SerializedName("title")        val title: String? = null,
    @SerializedName("poster_path")  val posterPath: String? = null,
    @SerializedName("poster_url")   val posterUrl: String? = null,
    @SerializedName("overview")     val overview: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("is_released")  val isReleased: Boolean? = null
)
