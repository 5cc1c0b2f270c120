/*
 * Fetches "DE" movies from the repository, and any thrown error yields an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchGermanyMovies(apiKey: String): List<TmdbMovie> =
    try { repository.fetchByCountry(apiKey, "DE") } catch (e: Throwable) { emptyList() }
