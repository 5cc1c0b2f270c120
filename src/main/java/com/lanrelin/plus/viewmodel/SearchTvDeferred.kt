/*
 * Searches TV titles through the view model's repository; a missing key or any thrown error yields
 * an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun searchTvDeferred(
    model: MainViewModel,
    apiKey: String?,
    trimmedQuery: String,
): List<TmdbMovie> {
    if (apiKey.isNullOrBlank()) return emptyList()
    return try {
        model.repository.searchTv(apiKey, trimmedQuery)
    } catch (t: Throwable) {
        emptyList()
    }
}
