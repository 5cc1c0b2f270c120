/*
 * Turns a collaboration item into a TmdbMovie and passes it to a click callback, so the item can
 * be opened like a search result.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.CollabItem
import com.lanrelin.plus.data.TmdbMovie

internal class OpenItemAsMovie(
    private val item: CollabItem,
    private val onMovieClicked: (TmdbMovie) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A mediaType of "tv" fills name and firstAirDate. Any other value, including null, fills
        // title and releaseDate. removePrefix leaves a poster URL without that base unchanged.
        val movie = TmdbMovie(
            tmdbID = item.tmdbId.toLong(),
            title = if (item.mediaType != "tv") item.title else null,
            name = if (item.mediaType == "tv") item.title else null,
            overview = item.overview,
            releaseDate = if (item.mediaType != "tv") item.year else null,
            firstAirDate = if (item.mediaType == "tv") item.year else null,
            // Strip the image base so only the TMDB path remains
            posterPath = item.posterUrl?.removePrefix("https://image.tmdb.org/t/p/w500"),
            backdropPath = null,
            mediaType = item.mediaType,
            voteAverage = item.voteAverage,
        )
        onMovieClicked(movie)
    }
}
