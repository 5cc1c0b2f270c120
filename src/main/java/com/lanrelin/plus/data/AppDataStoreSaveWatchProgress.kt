/*
 * Records viewing state for one title in a preferences edit: resume position, last season and
 * episode, and a comma-joined recent-history list.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveWatchProgress(
    positionMs: Long,
    movieId: String,
    season: Int?,
    episode: Int?
) {
    // Positions of 1000 ms or less are skipped, leaving any stored position unchanged.
    if (positionMs > 1000) {
        this[AppDataStore.watchProgressKey(movieId)] = positionMs.toString()
    }

    if (season != null) {
        this[AppDataStore.lastSeasonKey(movieId)] = season.toString()
    }
    if (episode != null) {
        this[AppDataStore.lastEpisodeKey(movieId)] = episode.toString()
    }

    // For example, season 2 for id 42 gives key tv_42, and its older copy is removed below, so
    // rewatching moves it to the front.
    val mediaType = if (season != null || episode != null) "tv" else "movie"
    val mediaKey = "${mediaType}_$movieId"
    val currentIds = this[AppDataStore.WATCH_HISTORY_IDS]
        ?.split(",")
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() && it != mediaKey }
        .orEmpty()
    // Most recent entry first, history capped at 30 entries
    this[AppDataStore.WATCH_HISTORY_IDS] = (listOf(mediaKey) + currentIds)
        .take(30)
        .joinToString(",")
}
