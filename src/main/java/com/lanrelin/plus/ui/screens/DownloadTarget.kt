/*
 * Describes one download item; season, episode and image are optional, and runtime defaults to 45
 * minutes.
 */
package com.lanrelin.plus.ui.screens

data class DownloadTarget(
    val title: String,
    val season: Int? = null,
    val episode: Int? = null,
    val imageUrl: String? = null,
    val runtimeMinutes: Int = 45
)
