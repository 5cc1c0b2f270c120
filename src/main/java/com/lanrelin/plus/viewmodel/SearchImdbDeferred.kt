/*
 * Runs the featured-repository title search for a query, returning an empty list whenever the
 * search throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.ImdbFeaturedRepository

internal suspend fun searchImdbDeferred(trimmedQuery: String): List<TmdbMovie> =
    try {
        ImdbFeaturedRepository.searchImdbTitles(trimmedQuery)
    } catch (t: Throwable) {
        emptyList()
    }
