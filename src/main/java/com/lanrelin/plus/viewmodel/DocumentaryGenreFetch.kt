/*
 * Gets one fixed genre id's content from the repository; a thrown error gives an empty result,
 * otherwise a shuffled list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun fetchDocumentaryGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> = runCatching { model.repository.fetchContentByGenre(apiKey, 99) }.getOrElse { emptyList() }.shuffled()
