/*
 * Pairs a movie or anime with saved playback progress and position.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.TmdbMovie

data class ContinueWatchingItem(
    val movie: TmdbMovie? = null,
    val anime: MegaPlayShow? = null,
    val progress: Float,
    val positionMs: Long,
    val season: Int? = null,
    val episode: Int? = null
) {
    /**
     * Movie takes precedence over anime, giving keys like tv_5. Items with neither share the key
     * unknown.
     */
    val key: String
        get() = if (movie != null) "${movie.mediaType}_${movie.tmdbID}" else if (anime != null) "anime_${anime.animeID}" else "unknown"
}
