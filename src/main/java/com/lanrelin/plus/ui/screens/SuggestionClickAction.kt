/*
 * Routes a tapped search suggestion to one handler: a movie, anime show or person when it has a
 * poster, otherwise a text search that updates the query, submits it and sets the shared submitted
 * flag.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.TmdbMovie

internal class SuggestionClickAction(
    private val suggestion: SearchSuggestionItem,
    private val onMovieClicked: (TmdbMovie) -> Unit,
    private val onAnimeClicked: (MegaPlayShow) -> Unit,
    private val onActorClicked: (Int?, String) -> Unit,
    private val onQueryChange: (String) -> Unit,
    private val onSearchSubmit: (String) -> Unit,
    private val isSubmittedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val posterPath = suggestion.posterPath
        // Suggestions without a poster are treated as plain text queries
        if (posterPath.isNullOrBlank()) {
            onQueryChange(suggestion.title)
            onSearchSubmit(suggestion.title)
            isSubmittedState.value = true
        } else if (suggestion.movie != null) {
            onMovieClicked(suggestion.movie)
        } else if (suggestion.show != null) {
            onAnimeClicked(suggestion.show)
        } else if (suggestion.personId != null) {
            // Uses the title when no person name is present.
            onActorClicked(
                suggestion.personId,
                if (suggestion.personName != null) suggestion.personName else suggestion.title
            )
        } else {
            // A poster with no linked item gets the same text search as the blank-poster branch.
            onQueryChange(suggestion.title)
            onSearchSubmit(suggestion.title)
            isSubmittedState.value = true
        }
    }
}
