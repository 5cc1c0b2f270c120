/*
 * Groups one download's inputs for resolution: its sources, title, and optional TV season and
 * episode.
 */
package com.lanrelin.plus.data

import android.content.Context

internal data class ResolutionTask(
    val context: Context,
    val downloadId: String,
    val title: String,
    val sources: List<PlaybackSource>,
    val isTv: Boolean,
    val tmdbId: String,
    val season: Int? = null,
    val episode: Int? = null
)
