package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

// TMDB genre 99: documentary
suspend fun MainViewModel.loadDocumentaryMovies(
    apiKey: String,
    providerId: Int,
    region: String?
): List<TmdbMovie> = runCatching { repository.fetchMoviesByGenreAndProvider(apiKey, 99, providerId, region = region!!) }.getOrDefault(emptyList())
