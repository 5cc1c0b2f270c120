/*
 * Fetches "IT" movies from the repository, and any thrown error yields an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchItalyMovies(apiKey: String): List<TmdbMovie> =
    try { repository.fetchByCountry(apiKey, "IT") } catch (e: Throwable) { emptyList() }
