package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

/** Loads trending TV shows, or an empty list on failure. */
internal suspend fun loadTrendingTv(model: MainViewModel, apiKey: String): List<TmdbMovie> = try { model.repository.fetchTrendingTv(apiKey) } catch (t: Throwable) { emptyList() }
