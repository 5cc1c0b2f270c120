/*
 * Fetches movies for country code "TR" from the repository, returning an empty list if the call
 * throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchCountrySectionsTurkey(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "TR") }.getOrElse { emptyList() }
