/*
 * Removal handler that sends a movie item's tmdbID, as a string, to onRemove with the type "tv"
 * when isTv is set and "movie" otherwise.
 */
package com.lanrelin.plus.ui.screens

internal class RemoveMovieClick(
    private val onRemove: (String, String) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onRemove(
            (item as MyListItemData.Movie).data.tmdbID.toString(),
            if (item.data.isTv) "tv" else "movie"
        )
    }
}
