package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

/** Loads trending movies, or an empty list on failure. */
internal suspend fun loadTrendingMovies(model: MainViewModel, apiKey: String): List<TmdbMovie> = try { model.repository.fetchTrendingMovies(apiKey) } catch (t: Throwable) { emptyList() }
