/*
 * Zero-argument click handler that passes its captured movie to the shared open-movie callback.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie

private class HomeScreenContentOpenMovie10(
    private val handleOpenMovie: (TmdbMovie) -> Unit,
    private val movie: TmdbMovie
) : Function0<Unit> {
    override fun invoke() {
        handleOpenMovie(movie)
    }
}
