package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbMovie

/** Loads today's trending titles, or an empty list on failure. */
internal suspend fun loadTrendingNow(apiKey: String): List<TmdbMovie> = try { NetworkClient.tmdbApi.getTrendingAllDay("Bearer $apiKey").results } catch (t: Throwable) { emptyList() }
