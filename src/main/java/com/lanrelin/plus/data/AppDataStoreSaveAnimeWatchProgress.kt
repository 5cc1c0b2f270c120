/*
 * Records one media key's position and last episode, then moves that key to the front of the
 * comma-separated watch history.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.saveAnimeWatchProgress(preferences: MutablePreferences, positionMs: Long, mediaKey: String, episode: Int) {
    // At or below 1000 ms, any earlier saved position is kept.
    if (positionMs > 1_000) {
        preferences[watchProgressKey(mediaKey)] = positionMs.toString()
    }
    preferences[lastEpisodeKey(mediaKey)] = episode.toString()
    // Removing the key here stops it appearing twice.
    val currentIds = preferences[WATCH_HISTORY_IDS].orEmpty()
        .split(",")
        .map { it.trim() }
        .filter { it.isNotBlank() && it != mediaKey }
    // Most recent entry first, history capped at 30 ids
    val updatedIds = (listOf(mediaKey) + currentIds).take(30)
    preferences[WATCH_HISTORY_IDS] = updatedIds.joinToString(",")
}
