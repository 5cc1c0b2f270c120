/*
 * Gson-mapped entry of a collection: snake_case JSON keys map onto camelCase fields, and mediaType
 * alone decides isTv.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class CollectionPart(
    @SerializedName("media_id") val mediaId: String,
    @SerializedName("media_type") val mediaType: String,
    val title: String,
    val overview: String? = null,
    @SerializedName("poster_url") val posterUrl: String? = null,
    @SerializedName("backdrop_url") val backdropUrl: String? = null,
    @SerializedName("release_year") val releaseYear: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null
) {
    /**
     * Matches "tv" ignoring case, so "TV" also counts; any other value means not a series.
     */
    val isTv: Boolean get() = mediaType.equals("tv", ignoreCase = true)
}
