/*
 * Asks the model's repository for one fixed genre and shuffles whatever it returns.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchMysteryGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> {
    // The CoroutineScope receiver is not used in the body; the suspend call runs inline.
    return runCatching { model.repository.fetchContentByGenre(apiKey, 9648) }.getOrDefault(emptyList()).shuffled()
}
