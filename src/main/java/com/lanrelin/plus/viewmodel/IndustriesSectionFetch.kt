/*
 * Holds a view model and API key, delegating industry-section fetching to fetchIndustrySections.
 */
package com.lanrelin.plus.viewmodel

internal class IndustriesSectionFetch(
    private val model: MainViewModel,
    private val apiKey: String,
) {
    suspend fun fetch(): MainViewModel.IndustryContent = model.fetchIndustrySections(apiKey)
}
