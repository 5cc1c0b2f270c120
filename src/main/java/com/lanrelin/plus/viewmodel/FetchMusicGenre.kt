/*
 * Loads titles for one fixed genre id through the repository, in random order.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchMusicGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> {
    // The genre id goes to fetchContentByGenre alongside apiKey, which is passed through
    // unchanged.
    return runCatching { model.repository.fetchContentByGenre(apiKey, 10402) }.getOrDefault(emptyList()).shuffled()
}
