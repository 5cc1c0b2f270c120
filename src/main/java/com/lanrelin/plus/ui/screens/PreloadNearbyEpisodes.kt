/*
 * Warms the media cache for the current episode's video and then for the two following episodes,
 * looking up their play URLs in the episode list cached for this drama.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import com.lanrelin.plus.data.DramaBoxEpisode
import com.lanrelin.plus.data.ReelShortEpisode
import com.lanrelin.plus.data.ShortDramaEpisodeFeedItem
import com.lanrelin.plus.data.ShortDramaVideo
import com.lanrelin.plus.ui.clips.ClipsMediaCache
import com.lanrelin.plus.viewmodel.MainUiState

internal suspend fun preloadNearbyEpisodes(context: Context, video: ShortDramaVideo, item: ShortDramaEpisodeFeedItem, uiState: MainUiState) {
    ClipsMediaCache.preload(context, video.realVideoUrl!!)
    val currentEpNum = item.episodeNumber
    // Falls back to the general episode list when no per-drama entry is cached.
    val cachedEps = uiState.shortDramaEpisodesCache[item.dramaId] ?: uiState.shortDramaEpisodes

    // Warm the cache for the next two episodes.
    for (i in 1..2) {
        // For episode 5 this targets episodes 6 and 7.
        val targetEp = currentEpNum + i
        val epItem = if (item.source == "reelshort") {
            cachedEps.filterIsInstance<ReelShortEpisode>().find { it.episode == targetEp }
        } else {
            cachedEps.filterIsInstance<DramaBoxEpisode>().find { it.episodeNumber == targetEp }
        } as? DramaBoxEpisode
        val url = epItem?.playUrl
        // Episodes not found, or with a missing or blank URL, are skipped.
        if (!url.isNullOrBlank()) {
            ClipsMediaCache.preload(context, url)
        }
    }
}
