package com.lanrelin.plus.data.model

/**
 * Identifies a title for reminder lookups by tmdbId + mediaType.
 */
data class ReminderKey(
    val tmdbId: Int,
    val mediaType: String
) {
    /** Composite string in the form "mediaType:tmdbId". */
    val composite: String get() = "$mediaType:$tmdbId"
}
