/*
 * Fetches "ID" movies from the repository, and any thrown error yields an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchIndonesiaMovies(apiKey: String): List<TmdbMovie> =
    try { repository.fetchByCountry(apiKey, "ID") } catch (e: Throwable) { emptyList() }
