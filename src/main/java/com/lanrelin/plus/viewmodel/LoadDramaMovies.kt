package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

// TMDB genre 18: drama
suspend fun MainViewModel.loadDramaMovies(
    apiKey: String,
    providerId: Int,
    region: String?
): List<TmdbMovie> = runCatching { repository.fetchMoviesByGenreAndProvider(apiKey, 18, providerId, region = region!!) }.getOrDefault(emptyList())
