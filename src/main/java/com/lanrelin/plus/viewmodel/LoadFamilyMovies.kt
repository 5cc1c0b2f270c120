package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

// TMDB genre 10751: family
suspend fun MainViewModel.loadFamilyMovies(
    apiKey: String,
    providerId: Int,
    region: String?
): List<TmdbMovie> = runCatching { repository.fetchMoviesByGenreAndProvider(apiKey, 10751, providerId, region = region!!) }.getOrDefault(emptyList())
