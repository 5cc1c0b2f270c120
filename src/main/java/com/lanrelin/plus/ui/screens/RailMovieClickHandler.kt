/*
 * Binds one rail item to a movie click callback.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.RailItem

/** Klick på ett objekt i ett rail-band. */
private class RailMovieClickHandler(
    private val onMovieClicked: (TmdbMovie) -> Unit,
    private val item: RailItem,
) : () -> Unit {
    /**
     * The item must be RailItem.Content; any other subtype makes the cast throw
     * ClassCastException.
     */
    override fun invoke() = onMovieClicked((item as RailItem.Content).movie)
}
