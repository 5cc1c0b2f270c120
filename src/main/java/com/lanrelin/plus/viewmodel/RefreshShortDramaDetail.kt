/*
 * Refreshes one short drama's detail, episodes and similar list in the UI state and clears its
 * loading flag. Dramas passing isCustomShortDrama take the clips list, build episodes from the
 * matching entry and show the other entries as similar content. Other dramas start three IO loads
 * concurrently, then merge whatever succeeded in one state update.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.DramaBoxEpisode
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.isCustomShortDrama
import com.lanrelin.plus.repository.ClipsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

// ═══════════════════════════════════════════════════════════════
// SHORT DRAMA DETAIL REFRESH
// ═══════════════════════════════════════════════════════════════

/**
 * Re-fetch short drama detail + episodes + similar content.
 *
 * Custom dramas are looked up in the clips API instead; their episodes
 * are mapped to [DramaBoxEpisode] entries.
 */
internal suspend fun MainViewModel.refreshShortDramaDetail(
    scope: CoroutineScope,
    lang: String?,
    source: String,
    dramaId: String,
    title: String,
) {
    // A null lang falls back to the language already held in state.
    val effectiveLang = lang ?: _uiState.value.shortDramaLanguage

    if (isCustomShortDrama(source, dramaId)) {
        val repo = ClipsRepository(NetworkClient.clipsApi)
        val customDramas = repo.fetchCustomShortDramas()
        val customMatch = customDramas.firstOrNull { it.id == dramaId }
        // If the fetched list lacks the drama, the entry already in state still supplies episodes.
        val detail = customMatch ?: findDramaInState(source, dramaId)
        val episodes = detail?.episodes?.map {
            DramaBoxEpisode(
                it.episodeId,
                it.episodeNumber,
                dramaId,
                it.videoUrl,
            )
        } ?: emptyList()

        _uiState.update { state ->
            state.copy(
                shortDramaEpisodes = episodes,
                shortDramaEpisodesCache = if (episodes.isNotEmpty()) {
                    // Only a non-empty list is cached, so an empty result never replaces an
                    // earlier cached list.
                    state.shortDramaEpisodesCache + (dramaId to episodes)
                } else {
                    state.shortDramaEpisodesCache
                },
                // The other custom dramas are shown as similar content
                shortDramaLikedDramas = customDramas.filter { it.id != dramaId },
                shortDramaLoading = false,
            )
        }
        return
    }

    // All three loads start before any await, so the requests overlap within the caller's scope.
    val deferredDetail = scope.async(Dispatchers.IO) {
        loadDetailDeferred(source, dramaId, title, effectiveLang)
    }
    val deferredEpisodes = scope.async(Dispatchers.IO) {
        loadEpisodesDeferred(source, dramaId, title, effectiveLang)
    }
    val deferredSimilar = scope.async(Dispatchers.IO) {
        loadSimilarDeferred(title, effectiveLang)
    }

    // Each await is wrapped so one failed load becomes null without losing the others, and a null
    // keeps the existing state value.
    val detail = try { deferredDetail.await() } catch (_: Exception) { null }
    // A failed episode load resets the fallback flag to false instead of keeping the old one.
    val episodesResult = try { deferredEpisodes.await() } catch (_: Exception) { null to false }
    val episodes = episodesResult.first
    val isFallback = episodesResult.second
    val similar = try { deferredSimilar.await() } catch (_: Exception) { null }

    // A loaded detail replaces every item with this id in the search results and in every section,
    // keeping list order.
    _uiState.update { it.copy(
        shortDramaSearchResults = if (detail != null)
            it.shortDramaSearchResults.map { r -> if (r.id == dramaId) detail else r }
        else it.shortDramaSearchResults,
        shortDramaSections = if (detail != null)
            it.shortDramaSections.mapValues { entry ->
                entry.value.map { item -> if (item.id == dramaId) detail else item }
            }
        else it.shortDramaSections,
        shortDramaEpisodes = episodes ?: it.shortDramaEpisodes,
        shortDramaEpisodesCache = if (episodes != null)
            it.shortDramaEpisodesCache + (dramaId to episodes)
        else
            it.shortDramaEpisodesCache,
        shortDramaLikedDramas = similar ?: it.shortDramaLikedDramas,
        shortDramaLoading = false,
        shortDramaUsingFallback = isFallback,
    )}
}
