/*
 * Returns the repository's titles for one fixed genre, shuffled, or nothing on failure.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchFantasyGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> {
    // Each call reshuffles, so the order differs between calls even for identical data.
    return runCatching { model.repository.fetchContentByGenre(apiKey, 14) }.getOrDefault(emptyList()).shuffled()
}
