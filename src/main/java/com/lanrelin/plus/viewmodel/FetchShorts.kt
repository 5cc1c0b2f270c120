/*
 * Returns the repository's shorts, or an empty list when the fetch throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchShorts(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchShorts(apiKey) }.getOrDefault(emptyList())
