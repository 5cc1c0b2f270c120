/*
 * Holds the mini player entry. By default tmdbId is zero, pageUrl is empty, and season, episode
 * and screen are null.
 */
package com.lanrelin.plus.viewmodel

data class ActiveMiniPlayerItem(
    val title: String,
    val subtitle: String? = null,
    val tmdbId: Long = 0L,
    val isTv: Boolean = false,
    val season: Int? = null,
    val episode: Int? = null,
    val posterUrl: String? = null,
    val pageUrl: String = "",
    val activeScreen: Screen? = null
)
