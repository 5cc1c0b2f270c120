/*
 * Zero-argument click handler that passes the captured show, a TmdbMovie, to the open-movie
 * callback.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie

private class HomeScreenContentOpenMovie20(
    private val handleOpenMovie: (TmdbMovie) -> Unit,
    private val show: TmdbMovie
) : Function0<Unit> {
    override fun invoke() {
        handleOpenMovie(show)
    }
}
