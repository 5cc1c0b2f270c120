/*
 * Queues short drama episodes for download. The batch function fetches the drama's episode list
 * once, finds each requested episode's id, fetches its video and passes it to the single-episode
 * function. That function queues the entry with the download manager and marks it resolved
 * straight away.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.data.DramaBoxEpisode
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.data.ReelShortEpisode
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.ShortDramaVideo

suspend fun MainViewModel.queueShortDramaBatchDownload(
    source: String,
    dramaId: String,
    title: String,
    episodeNumbers: List<Int>,
    cover: String?
) {
    // Any source other than "reelshort" is treated as DramaBox, and a null list becomes empty, so
    // no episode id will be found.
    val episodes = if (source == "reelshort") {
        shortDramaRepository.fetchReelShortEpisodes(dramaId, title, uiState.value.shortDramaLanguage)
    } else {
        shortDramaRepository.fetchDramaboxEpisodes(dramaId)
    } ?: emptyList()

    // Each episode is tried on its own: an exception drops only that episode, and the loop goes
    // on.
    episodeNumbers.forEach { epNum ->
        try {
            // Chapter id for ReelShort, episode id for DramaBox
            val episodeData = if (source == "reelshort") {
                episodes.filterIsInstance<ReelShortEpisode>()
                    .firstOrNull { it.episode == epNum }?.chapterId
            } else {
                episodes.filterIsInstance<DramaBoxEpisode>()
                    .firstOrNull { it.episodeNumber == epNum }?.episodeId
            }

            val video = if (source == "reelshort")
                // A missing id is passed on as an empty string; the episode is not skipped.
                shortDramaRepository.fetchReelShortVideo(dramaId, title, epNum, episodeData ?: "", uiState.value.shortDramaLanguage)
            else
                shortDramaRepository.fetchDramaboxVideo(episodeData ?: "")

            video?.let {
                val drama = ShortDramaItem(dramaId, source, title, cover ?: "")
                queueShortDramaDownload(drama, it)
            }
        } catch (_: Exception) {}
    }
}

// One episode into the downloads: its video is already known, so the entry is resolved at once.
fun MainViewModel.queueShortDramaDownload(drama: ShortDramaItem, video: ShortDramaVideo) {
    val manager = LanreLinDownloadManager.get(getApplication())
    // The id is built from the source, drama id and episode, for example
    // shortdrama_reelshort_42_3.
    val downloadId = "shortdrama_${drama.source}_${drama.id}_${video.episode}"
    manager.queue(downloadId, drama.title, "Episode ${video.episode}", drama.cover.ifBlank { null }, DownloadMediaType.SHORT_DRAMA, video.realVideoUrl)
    manager.markResolved(downloadId, video.realVideoUrl, null, emptyMap())
}
