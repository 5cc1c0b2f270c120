/*
 * Queries people search with the key sent as a bearer token, keeping only the response's results
 * list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbPerson

internal suspend fun searchPersonDeferred(
    apiKey: String?,
    trimmedQuery: String,
): List<TmdbPerson> {
    // A null or blank key means no request and an empty list.
    if (apiKey.isNullOrBlank()) return emptyList()
    return try {
        NetworkClient.tmdbApi
            .searchPeople("Bearer $apiKey", trimmedQuery)
            .results
    } catch (t: Throwable) {
        emptyList()
    }
}
