/*
 * Starts background preloading of clip videos for the three pages after the pager's current page.
 * Each clip is preloaded in its own coroutine in the receiver scope.
 */
package com.lanrelin.plus.ui.clips

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.preloadNearbyClips(
    displayItems: List<ClipDisplayItem>,
    pagerState: PagerState,
    itemCount: Int,
    context: Context
) {
    // Preload the next three items, wrapping around the end of the list.
    for (offset in 1..3) {
        // For example, page 8 with itemCount 10 gives targets 9, 0 and 1; itemCount must be
        // nonzero for the modulo.
        val targetIndex = (pagerState.currentPage + offset) % itemCount
        val target = displayItems.getOrNull(targetIndex)
        // Indices past the list end give null, and non-clip items or blank URLs are skipped.
        if (target is ClipDisplayItem.ClipContent && target.clip.videoUrl.isNotBlank()) {
            launch { ClipsMediaCache.preload(context, target.clip.videoUrl) }
        }
    }
}
