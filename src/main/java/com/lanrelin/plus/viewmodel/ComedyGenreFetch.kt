/*
 * Asks the repository for one fixed genre id, returning items shuffled, or empty if the call
 * throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun fetchComedyGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> = runCatching { model.repository.fetchContentByGenre(apiKey, 35) }.getOrElse { emptyList() }.shuffled()
