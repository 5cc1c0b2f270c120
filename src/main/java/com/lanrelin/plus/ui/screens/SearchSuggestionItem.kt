/*
 * Describes one search suggestion row, with optional fields for a movie, show or person, and
 * popularity defaulting to 0.0.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.TmdbMovie

internal data class SearchSuggestionItem(
    val title: String,
    val posterPath: String? = null,
    val mediaType: String? = null,
    val movie: TmdbMovie? = null,
    val show: MegaPlayShow? = null,
    val personId: Int? = null,
    val personName: String? = null,
    val popularity: Double = 0.0
)
