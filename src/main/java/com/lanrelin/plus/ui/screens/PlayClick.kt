/*
 * Builds the play callback for an episode. When PlayAdCounter says an ad is due, it stores the
 * play action and an ad URL in the given state holders and does not play. Otherwise it plays at
 * once.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.NativeAdController
import com.lanrelin.plus.data.PlayAdCounter
import com.lanrelin.plus.data.TmdbEpisode
import com.lanrelin.plus.data.TmdbMovie

internal fun playClick(
        onPlay: (Long, Int, Int, Long) -> Unit,
        movie: TmdbMovie,
        episode: TmdbEpisode,
        selectedSeason: MutableIntState,
        pendingPlayAction: MutableState<(() -> Unit)?>,
        pendingPlayAdUrl: MutableState<String>,
        resumePositionMs: Long = 0L
): () -> Unit {
    return {
        val doPlay = playAction(onPlay, movie, episode, selectedSeason, resumePositionMs)
        if (PlayAdCounter.shouldShowAdOnPlay()) {
            // Ad URL sources are tried in order: NativeAdController, then FeatureGate, then a
            // fixed fallback, so adUrl is never null when stored.
            var adUrl = NativeAdController.getNextAdAndMark()
            if (adUrl == null) {
                adUrl = FeatureGate.getRandomAdUrl()
            }
            if (adUrl == null) {
                val defaultUrl = "https://www.media-host.example/s/ads.php"
                adUrl = defaultUrl
            }
            // The deferred play is not run here; whatever reads pendingPlayAction must invoke it.
            pendingPlayAction.value = doPlay
            pendingPlayAdUrl.value = adUrl
        } else {
            doPlay()
        }
    }
}
