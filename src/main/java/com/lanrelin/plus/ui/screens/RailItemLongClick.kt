/*
 * Builds a long-press callback that passes the item's movie to onPosterLongClick; non-Content
 * items throw when invoked.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.RailItem

private fun railItemLongClick(onPosterLongClick: (TmdbMovie) -> Unit, item: RailItem): () -> Unit {
    return { onPosterLongClick((item as RailItem.Content).movie) }
}
