/*
 * Fetches one hardcoded genre id's content and shuffles it; exceptions become an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun fetchCrimeGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> = runCatching { model.repository.fetchContentByGenre(apiKey, 80) }.getOrElse { emptyList() }.shuffled()
