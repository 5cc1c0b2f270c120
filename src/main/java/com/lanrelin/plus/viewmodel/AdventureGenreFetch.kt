/*
 * Fetches content for one fixed genre id from the model's repository, in random order; any failure
 * yields an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun fetchAdventureGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> = runCatching { model.repository.fetchContentByGenre(apiKey, 12) }.getOrElse { emptyList() }.shuffled()
