/*
 * Fetches one page of movies for a home section, through the repository for TOP_RATED and through
 * the discover endpoint otherwise; any thrown error becomes an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbMovie

/**
 * 首页专用：拉取分区影片
 */
internal suspend fun fetchHomeSectionMovies(
    section: HomeSection,
    model: MainViewModel,
    apiKey: String,
    page: Int,
    genreStr: String,
    yearStr: String
): List<TmdbMovie> = runCatching {
    when (section) {
        HomeSection.TOP_RATED -> model.repository.fetchTopMovies(apiKey, page)
        else -> {
            // MOST_WATCHED sorts by vote count, and every other non-TOP_RATED section sorts by
            // popularity.
            val sortBy = if (section == HomeSection.MOST_WATCHED) "vote_count.desc" else "popularity.desc"
            NetworkClient.tmdbApi.discoverMovies(
                auth = "Bearer $apiKey",
                genres = genreStr,
                sortBy = sortBy,
                year = yearStr,
                page = page
            ).results.map { it.copy(mediaType = "movie") }
        }
    }
}.getOrDefault(emptyList())
