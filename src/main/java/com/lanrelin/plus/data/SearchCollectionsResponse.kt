/*
 * Pairs a search query with its matching collection summaries, empty by default.
 */
package com.lanrelin.plus.data

data class SearchCollectionsResponse(
    val query: String,
    val results: List<CollectionSummary> = emptyList(),
)
