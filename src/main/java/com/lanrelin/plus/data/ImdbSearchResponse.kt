/*
 * Search result holding a success flag, query, mode, count and featured items.
 */
package com.lanrelin.plus.data

data class ImdbSearchResponse(
    val success: Boolean = false,
    val query: String? = "",
    val mode: String? = "",
    val count: Int? = 0,
    val items: List<ImdbFeaturedItem>? = emptyList()
)
