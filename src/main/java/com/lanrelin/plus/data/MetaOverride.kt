/*
 * Bundles optional metadata fields, each defaulting to null or an empty list, so callers set only
 * what they supply.
 */
package com.lanrelin.plus.data

/**
 * The lists default to empty rather than null, so an unset list and an empty one look the same.
 */
data class MetaOverride(
    val title: String? = null,
    val originalTitle: String? = null,
    val overview: String? = null,
    val tagline: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val releaseDate: String? = null,
    val runtimeMinutes: Int? = null,
    val voteAverage: Double? = null,
    val badgeText: String? = null,

    val genres: List<String> = emptyList(),
    val studios: List<String> = emptyList(),
    val trailers: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
)
