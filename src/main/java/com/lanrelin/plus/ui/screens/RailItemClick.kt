/*
 * Builds a click callback that passes the item's movie on; a non-Content RailItem throws when
 * invoked.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.RailItem

private fun railItemClick(onMovieClicked: (TmdbMovie) -> Unit, item: RailItem): () -> Unit {
    return { onMovieClicked((item as RailItem.Content).movie) }
}
