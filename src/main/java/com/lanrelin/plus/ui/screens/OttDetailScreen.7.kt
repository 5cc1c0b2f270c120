package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.PosterCard

// Adds a titled, horizontally scrolling row of poster cards to a lazy list.
private fun LazyListScope.ottGenreSection(
    title: String,
    color: Color,
    list: List<TmdbMovie>,
    onClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Long> = emptySet(),
    onPosterLongClick: ((TmdbMovie) -> Unit)? = null
) {
    // The header is added even when list is empty, leaving a title above an empty row.
    item {
        ottSectionHeader(title, color)
    }
    item {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(list) { movie ->
                ottPosterCard(movie, onClick, top10Ids, onPosterLongClick)
            }
        }
    }
}

@Composable
private fun ottPosterCard(
    movie: TmdbMovie,
    onClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Long> = emptySet(),
    onLongClick: ((TmdbMovie) -> Unit)? = null
) {
    // A long-click handler is always passed, even when onLongClick is null; it then does nothing.
    PosterCard(
        movie,
        { onClick(movie) },
        { onLongClick?.invoke(movie) },
        isTop10 = top10Ids.contains(movie.tmdbID)
    )
}
