/*
 * Holds a view model and API key, delegating genre-section fetching to fetchGenreSections.
 */
package com.lanrelin.plus.viewmodel

internal class GenresSectionFetch(
    private val model: MainViewModel,
    private val apiKey: String,
) {
    suspend fun fetch(): MainViewModel.GenreContent = model.fetchGenreSections(apiKey)
}
