/*
 * Click handler that passes a movie item's TmdbMovie data to onMovieClicked; the cast fails unless
 * item is Movie.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie

internal class MovieItemClick(
    private val onMovieClicked: (TmdbMovie) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onMovieClicked((item as MyListItemData.Movie).data)
    }
}
