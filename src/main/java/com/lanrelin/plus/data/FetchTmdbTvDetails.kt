package com.lanrelin.plus.data

import com.lanrelin.plus.LanreLinApplication
import kotlinx.coroutines.flow.first

// A show's season count and air dates from TMDB, for the clips feed; null when it can't be had.
suspend fun fetchTmdbTvDetails(mediaId: String): TmdbTvDetails? = runCatching {
    val apiKey = AppDataStore.apiKeyFlow(LanreLinApplication.appContext!!).first()
    val show = NetworkClient.tmdbApi.getTvShowDetails("Bearer $apiKey", mediaId.toLong(), appendToResponse = "")
    TmdbTvDetails(show.numberOfSeasons, show.lastAirDate, show.seasons)
}.getOrNull()
