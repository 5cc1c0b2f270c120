/*
 * Holds a featured-titles reply: a success flag, counters and ImdbFeaturedItem entries.
 */
package com.lanrelin.plus.data

data class ImdbFeaturedResponse(
    val success: Boolean = false,
    val total: Int? = 0,
    val active: Int? = 0,
    val count: Int? = 0,
    val items: List<ImdbFeaturedItem>? = emptyList()
)
