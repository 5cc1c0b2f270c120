package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

/**
 * TMDB's genre matches first, then the IMDb featured titles TMDB's list does not already hold
 * (same title and year, or the same IMDb id), each title once.
 */
internal fun MainViewModel.deduplicateTmdbAndImdb(tmdb: List<TmdbMovie>, imdb: List<TmdbMovie>): List<TmdbMovie> {
    val titles = tmdb.map { it.displayTitle.trim().lowercase() to it.displayYear }.toSet()
    val imdbIds = tmdb.mapNotNull { it.externalIds?.imdbId?.ifBlank { null } }.toSet()
    val extra = imdb.filter { (it.displayTitle.trim().lowercase() to it.displayYear) !in titles && it.externalIds?.imdbId !in imdbIds }
    return (tmdb + extra).distinctBy { it.watchlistKey }
}
