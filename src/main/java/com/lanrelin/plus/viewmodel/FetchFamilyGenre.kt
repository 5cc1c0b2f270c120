/*
 * Loads one fixed genre's titles from the model's repository, returned in random order.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchFamilyGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> {
    // Any exception from the fetch becomes an empty list, so callers get no error.
    return runCatching { model.repository.fetchContentByGenre(apiKey, 10751) }.getOrDefault(emptyList()).shuffled()
}
