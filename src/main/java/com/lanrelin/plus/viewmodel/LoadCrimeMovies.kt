package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

// TMDB genre 80: crime
suspend fun MainViewModel.loadCrimeMovies(
    apiKey: String,
    providerId: Int,
    region: String?
): List<TmdbMovie> = runCatching { repository.fetchMoviesByGenreAndProvider(apiKey, 80, providerId, region = region!!) }.getOrDefault(emptyList())
