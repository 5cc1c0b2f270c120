package com.lanrelin.plus.util

import android.net.Uri

/**
 * Builds subtitle API URL for a given TMDB media.
 * Pattern: {BASE}?tmdb_id={id}&type={movie|tv}&season={s}&episode={e}&lang={language}&offset_ms={offset}
 */
object SubtitleUrlBuilder {
    private const val BASE = "https://www.subs-host.example/sub/api.php"

    fun build(
        tmdbId: Long,
        isTv: Boolean,
        season: Int? = null,
        episode: Int? = null,
        language: String = "english",
        offsetMs: Long = 0L
    ): String {
        // E.g. " French " becomes "french"; blank input falls back to "english".
        val lang = language.lowercase().trim().ifEmpty { "english" }
        return buildString {
            append(BASE)
            append("?tmdb_id=").append(tmdbId)
            append("&type=").append(if (isTv) "tv" else "movie")
            if (isTv) {
                // Missing season or episode defaults to 1; movie URLs carry neither.
                append("&season=").append(season ?: 1)
                append("&episode=").append(episode ?: 1)
            }
            append("&lang=").append(Uri.encode(lang))
            // A zero offset is left out of the URL entirely.
            if (offsetMs != 0L) append("&offset_ms=").append(offsetMs)
        }
    }

    /** Builds a get.php search URL */
    fun buildSubtitleCatSearchUrl(
        title: String,
        isTv: Boolean,
        season: Int? = null,
        episode: Int? = null
    ): String {
        val cleanTitle = title.trim()
        val searchQuery = if (isTv) {
            // Two-digit padding with a fixed locale keeps ASCII digits, e.g. season 3, episode 12
            // gives "S03 E12".
            val sStr = String.format(java.util.Locale.US, "S%02d", season ?: 1)
            val eStr = String.format(java.util.Locale.US, "E%02d", episode ?: 1)
            "$cleanTitle $sStr $eStr"
        } else {
            cleanTitle
        }
        // The '+' signs are then encoded as "%2B", e.g. "Foo Bar" ends up as "Foo%2BBar".
        val encodedQuery = searchQuery.replace(" ", "+")
        return "https://www.subs-host.example/sub/get.php?search=${Uri.encode(encodedQuery)}"
    }

    /** Builds an opensubtitles.com search URL */
    fun buildOpenSubtitlesSearchUrl(
        title: String,
        isTv: Boolean,
        season: Int? = null,
        episode: Int? = null
    ): String {
        val cleanTitle = title.trim()
        val searchQuery = if (isTv) {
            val sStr = String.format(java.util.Locale.US, "S%02d", season ?: 1)
            val eStr = String.format(java.util.Locale.US, "E%02d", episode ?: 1)
            "$cleanTitle $sStr $eStr"
        } else {
            cleanTitle
        }
        // Spaces end up as "%20" here, unlike the get.php search URL.
        val encodedQuery = Uri.encode(searchQuery)
        return "https://www.opensubtitles.com/en/en/search-all/q-$encodedQuery/hearing_impaired-include/machine_translated-/trusted_sources-"
    }

    /** Builds a subdl search page URL */
    fun buildSubDLSearchUrl(title: String): String {
        val cleanTitle = title.trim()
        // Only the trimmed title is searched; season and episode play no part.
        val encodedQuery = Uri.encode(cleanTitle)
        return "https://subdl.com/search/$encodedQuery"
    }
}
