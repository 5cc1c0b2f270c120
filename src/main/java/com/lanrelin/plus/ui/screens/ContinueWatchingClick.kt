/*
 * A click callback for a continue-watching entry. It records the entry's key in shared state, then
 * sends the entry to the movie handler or the anime handler.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.ContinueWatchingItem

internal class ContinueWatchingClick(
    private val item: ContinueWatchingItem,
    private val onMovieClicked: kotlin.Function1<TmdbMovie, Unit>,
    private val onAnimeClicked: kotlin.Function1<MegaPlayShow, Unit>,
    private val openingKey: MutableState<String?>
) : Function0<Unit> {
    override operator fun invoke() {
        // The key is set before either handler runs, even if the item holds neither a movie nor an
        // anime.
        openingKey.value = item.key
        // A movie wins over an anime, and nothing opens when both are null.
        when {
            item.movie != null -> onMovieClicked(item.movie)
            item.anime != null -> onAnimeClicked(item.anime)
        }
    }
}
