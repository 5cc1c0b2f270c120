/*
 * Groups a title's subtitle hits with the query's season, episode and counts.
 */
package com.lanrelin.plus.data

data class SubtitleSearchResult(
    val tmdbId: String,
    val mediaType: String,
    val season: Int?,
    val episode: Int?,
    val subtitles: List<SubtitleItem>,
    val totalResults: Int,
    val availableLanguages: List<String>
)
