/*
 * Holds one liked title's id, media type, like count, own-like flag and optional display fields.
 */
package com.lanrelin.plus.data

data class LanreLinLikeItem(
    val tmdbId: Int,
    val mediaType: String,
    val likeCount: Int,
    val likedByMe: Boolean,
    val title: String?,
    val posterUrl: String?,
    val overview: String?,
    val voteAverage: Double?,
    val year: String?
)
