/*
 * Holds one video clip tied to a movie or TV title, with its display metadata and two flags
 * derived from its media type.
 */
package com.lanrelin.plus.domain.model

data class Clip(
    val id: Int,
    val mediaId: String,
    val mediaType: String,          // "movie" | "tv"
    val videoUrl: String,
    val videoType: String = "mp4",
    val title: String,
    val description: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val genres: List<String>,
    val releaseYear: String?,
    val voteAverage: Double?,
    val ageRating: String?,
    val seasonsCount: Int? = null,
    val customBadgeText: String? = null,
    val isNewSeason: Boolean = false,
    val displayTarget: String = "both",
    val aspectRatio: String = "auto",
) {
    /**
     * Matching ignores case, so "MOVIE" or "Tv" still count, while any other mediaType value
     * leaves both isMovie and isTv false.
     */
    val isMovie get() = mediaType.equals("movie", ignoreCase = true)
    val isTv get() = mediaType.equals("tv", ignoreCase = true)
}
