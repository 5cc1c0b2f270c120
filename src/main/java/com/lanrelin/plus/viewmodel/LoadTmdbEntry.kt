/*
 * Fetches TMDB details for a saved movie or TV entry and tags the result with its media type.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.TmdbMovie

internal suspend fun loadTmdbEntry(
    apiKey: String?,
    item: MyListItem,
    model: MainViewModel
): TmdbMovie? {
    // With no usable key, no request is made.
    if (apiKey.isNullOrBlank()) {
        return null
    }

    // Any exception from the detail call yields null instead of propagating.
    return runCatching {
        if (item.type == "tv") {
            model.repository.getTvShowDetails(apiKey, item.id)
                .copy(mediaType = "tv")
        } else {
            model.repository.getMovieDetails(apiKey, item.id)
                .copy(mediaType = "movie")
        }
    }.getOrNull()
}
