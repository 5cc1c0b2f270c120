/*
 * Builds a callback that records which episode number the download modal targets and then sets the
 * modal's visibility flag to true.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.TmdbEpisode

internal fun showDownloadModalAction(
        episode: TmdbEpisode,
        targetEpisodeForModal: MutableState<Int?>,
        showDownloadModal: MutableState<Boolean>
): () -> Unit {
    return {
        targetEpisodeForModal.value = episode.episodeNumber
        showDownloadModal.value = true
    }
}
