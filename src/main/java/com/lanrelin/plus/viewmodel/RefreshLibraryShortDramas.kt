/*
 * Builds library short-drama entries from a saved list. Each short_drama item is resolved to a
 * first-episode stream URL by a loader chosen by its source, and items that resolve to null are
 * dropped.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.ShortDramaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Starts one async child per item in the receiver scope. awaitAll keeps input order, so the
 * results follow myList order with the nulls removed.
 */
internal suspend fun CoroutineScope.loadShortDramas(
    myList: List<MyListItem>,
    model: MainViewModel
): List<ShortDramaItem> {
    val shortDramaItems = myList.filter { it.type == "short_drama" }

    val deferredDetails = shortDramaItems.map { item ->
        async { model.loadShortDramaItem(item) }
    }

    return deferredDetails.awaitAll().filterNotNull()
}

private suspend fun MainViewModel.loadShortDramaItem(item: MyListItem): ShortDramaItem? {
    // A mollyshort item without mollyShortLastEpisodeId goes to the default branch, which uses
    // fetchDramaboxEpisodes.
    return if (item.source == "mollyshort" && item.mollyShortLastEpisodeId != null) {
        loadMollyShortItem(item)
    } else if (item.source == "reelshort") {
        loadDeferredReelShortItem(item)
    } else {
        loadDeferredDefaultShortDramaItem(item)
    }
}

private suspend fun MainViewModel.loadMollyShortItem(item: MyListItem): ShortDramaItem? {
    // There is no try here, so a fetch exception propagates through awaitAll. A null stream URL
    // yields null.
    return item.mollyShortLastEpisodeId?.let { episodeId ->
        shortDramaRepository.fetchMollyShortVideoUrl(episodeId, item.lang)?.let { streamUrl ->
            ShortDramaItem(
                id = item.id,
                source = "mollyshort",
                title = item.bookName ?: item.title,
                posterUrl = item.poster,
                episodeUrl = streamUrl
            )
        }
    }
}

private suspend fun MainViewModel.loadDeferredReelShortItem(item: MyListItem): ShortDramaItem? {
    return try {
        val episodes = shortDramaRepository.fetchReelShortEpisodes(item.id, item.title, item.lang)
        // A null or empty episode list drops the item, while an exception keeps it through
        // toShortDramaItem with no url argument.
        if (!episodes.isNullOrEmpty()) {
            item.toShortDramaItem(url = episodes.first().playUrl)
        } else null
    } catch (_: Exception) {
        item.toShortDramaItem()
    }
}

private suspend fun MainViewModel.loadDeferredDefaultShortDramaItem(item: MyListItem): ShortDramaItem? {
    return try {
        val episodes = shortDramaRepository.fetchDramaboxEpisodes(item.id)
        if (!episodes.isNullOrEmpty()) {
            item.toShortDramaItem(url = episodes.first().url)
        } else null
    } catch (_: Exception) {
        item.toShortDramaItem()
    }
}
