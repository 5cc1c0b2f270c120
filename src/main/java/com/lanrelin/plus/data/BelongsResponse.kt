package com.lanrelin.plus.data

/**
 * The collections a movie belongs to (collection/belongs.php).
 */
data class BelongsResponse(
    val collections: List<CollectionSummary> = emptyList(),
)
