/*
 * Fetches movies for country code "US" from the repository, returning an empty list if the call
 * throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchCountrySectionsUsa(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "US") }.getOrElse { emptyList() }
