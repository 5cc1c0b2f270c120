/*
 * Fetches a single hard-coded genre through the model's repository and shuffles the result.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchHorrorGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> {
    // runCatching turns a thrown error into an empty list, which shuffled returns empty.
    return runCatching { model.repository.fetchContentByGenre(apiKey, 27) }.getOrDefault(emptyList()).shuffled()
}
