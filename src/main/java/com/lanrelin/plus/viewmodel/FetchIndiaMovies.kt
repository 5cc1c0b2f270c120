/*
 * Fetches "IN" movies from the repository, and any thrown error yields an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchIndiaMovies(apiKey: String): List<TmdbMovie> =
    try { repository.fetchByCountry(apiKey, "IN") } catch (e: Throwable) { emptyList() }
