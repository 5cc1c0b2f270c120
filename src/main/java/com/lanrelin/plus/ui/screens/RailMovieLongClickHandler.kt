/*
 * Binds one rail item to a movie long-press callback.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.RailItem

/** Longklick på ett objekt i ett rail-band. */
private class RailMovieLongClickHandler(
    private val onPosterLongClick: (TmdbMovie) -> Unit,
    private val item: RailItem,
) : () -> Unit {
    /**
     * The item must be RailItem.Content; any other subtype makes the cast throw
     * ClassCastException.
     */
    override fun invoke() = onPosterLongClick((item as RailItem.Content).movie)
}
