/*
 * A click callback that opens the movie held by the captured rail item through the supplied
 * handler.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.RailItem

private class RailMovieOpenClick(
    private val handleOpenMovie: kotlin.Function1<TmdbMovie, Unit>,
    private val item: RailItem
) : Function0<Unit> {
    override operator fun invoke() {
        // The cast throws unless the item is a RailItem.Content.
        handleOpenMovie((item as RailItem.Content).movie)
    }
}
