/*
 * Builds a callback for a trending movie: it first calls scrollToTop with the scope and list
 * state, then passes the movie to onMovieClicked.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.CoroutineScope

private fun trendingMovieClick(onMovieClicked: (TmdbMovie) -> Unit, trendingMovie: TmdbMovie, scope: CoroutineScope, listState: LazyListState): () -> Unit {
    return {
        scrollToTop(scope, listState)
        onMovieClicked(trendingMovie)
    }
}
