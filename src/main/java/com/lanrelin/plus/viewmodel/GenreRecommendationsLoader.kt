/*
 * Builds recommendations for one movie or show by merging featured items that share a genre name
 * with it and TMDB titles fetched for its first genre id. The result then replaces the
 * recommendations in the view model's UI state. The loader reads the API key from that same state,
 * and the featured list is fetched before the TMDB call.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.ImdbFeaturedRepository
import kotlinx.coroutines.flow.update

/** Builds the genre-based recommendations from featured content and TMDB genre matches. */
internal class GenreRecommendationsLoader(
    private val movie: TmdbMovie,
    private val model: MainViewModel,
) {
    suspend fun load() {
        // A null genre list leaves this empty, so no featured item can match.
        val mainGenres: List<String> = movie.genres
            ?.mapNotNull { it.name?.trim() }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        val genreIds: List<Int> = movie.genreIds ?: emptyList()

        val featuredList = ImdbFeaturedRepository.getFeaturedContent(100)
        val matchingFeatured = featuredList.filter { candidate ->
            candidate.externalIds?.imdbId != movie.externalIds?.imdbId &&
                candidate.genres?.any { genre ->
                    mainGenres.any { it.equals(genre.name, ignoreCase = true) }
                } == true
        }

        val apiKey = model._uiState.value.apiKey
        // A missing key or missing genre ids skips the network call entirely.
        val tmdbGenreMatches: List<TmdbMovie> = if (apiKey.isNullOrBlank() || genreIds.isEmpty()) {
            emptyList()
        } else {
            val genreId = genreIds.first()
            // Any failure becomes an empty list, so the featured matches are still published.
            runCatching {
                if (!movie.isTv) {
                    model.repository.fetchMoviesByGenre(apiKey, genreId)
                } else {
                    model.repository.fetchTvByGenre(apiKey, genreId)
                }
            }.getOrElse { emptyList() }
        }

        val combinedRecs = model.deduplicateTmdbAndImdb(
            tmdbGenreMatches.filter { it.tmdbID != movie.tmdbID },
            matchingFeatured,
        )

        model._uiState.update { it.copy(recommendations = combinedRecs) }
    }
}
