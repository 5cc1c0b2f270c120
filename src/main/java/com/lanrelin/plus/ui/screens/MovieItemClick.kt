package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie

private class MovieItemClick(
    private val onMovieClicked: (TmdbMovie) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onMovieClicked((item as MyListItemData.Movie).data)
    }
}
