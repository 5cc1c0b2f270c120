/*
 * Describes one saved entry; since every field defaults to an empty string, Kotlin generates a
 * no-argument constructor for deserializers.
 */
package com.lanrelin.plus.data

data class WatchlistItem(
    val media_id: String = "",
    val media_type: String = "",
    val added_at: String = ""
)
