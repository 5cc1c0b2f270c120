/*
 * Holds one added media entry: its tmdbId and mediaType, who added it with their badges, and
 * nullable display fields such as title and poster.
 */
package com.lanrelin.plus.data

data class CollabItem(
    val id: Int,
    val tmdbId: Int,
    val mediaType: String,
    val addedAt: String,
    val addedByUserId: Int,
    val addedByUsername: String,
    val addedByDisplayName: String?,
    val addedByAvatarUrl: String?,
    val addedByBadges: List<Badge>,
    val title: String?,
    val posterUrl: String?,
    val overview: String?,
    val voteAverage: Double?,
    val year: String?
)
