/*
 * Retrieves one hard-coded genre's titles via the repository, randomly ordered, empty on error.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchRomanceGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> {
    // shuffled builds a new list, so the fetched list itself keeps its order.
    return runCatching { model.repository.fetchContentByGenre(apiKey, 10749) }.getOrDefault(emptyList()).shuffled()
}
