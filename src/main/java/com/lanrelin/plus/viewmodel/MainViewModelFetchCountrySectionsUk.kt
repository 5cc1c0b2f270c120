/*
 * Fetches movies for code "GB" (the United Kingdom's ISO code, not "UK"), returning an empty list
 * on failure.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchCountrySectionsUk(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "GB") }.getOrElse { emptyList() }
