package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

// TMDB genre 35: comedy
suspend fun MainViewModel.loadComedyMovies(
    apiKey: String,
    providerId: Int,
    region: String?
): List<TmdbMovie> = runCatching { repository.fetchMoviesByGenreAndProvider(apiKey, 35, providerId, region = region!!) }.getOrDefault(emptyList())
