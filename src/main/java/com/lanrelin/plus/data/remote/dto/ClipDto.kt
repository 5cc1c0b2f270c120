/*
 * Gson model for one clip item returned by ClipsApi.getClips.
 */
package com.lanrelin.plus.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson uses; absent JSON
 * fields keep these defaults, but an explicit JSON null still overwrites them. seasonsCount
 * accepts three JSON names and customBadgeText accepts two; if several appear, the last one read
 * wins.
 */
data class ClipDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("media_id") val mediaId: String = "",
    @SerializedName("media_type") val mediaType: String = "",
    @SerializedName("video_url") val videoUrl: String = "",
    @SerializedName("video_type") val videoType: String? = "mp4",
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("poster_url") val posterUrl: String? = null,
    @SerializedName("backdrop_url") val backdropUrl: String? = null,
    @SerializedName("genres") val genres: List<String>? = emptyList(),
    @SerializedName("release_year") val releaseYear: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("age_rating") val ageRating: String? = null,
    @SerializedName(value = "seasons_count", alternate = ["number_of_seasons", "seasons"]) val seasonsCount: Int? = null,
    @SerializedName(value = "badge_text", alternate = ["custom_badge_text"]) val customBadgeText: String? = null,
    @SerializedName("is_new_season") val isNewSeason: Boolean? = false,
    @SerializedName("display_target") val displayTarget: String? = "both",
    @SerializedName("aspect_ratio") val aspectRatio: String? = "auto"
)
