/*
 * Resolves a logo URL for a hero item and writes it to Compose state, holding the loading flag
 * true while the lookup runs.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ContentLogoResolver
import com.lanrelin.plus.viewmodel.HomeHeroItem

internal suspend fun loadHeroLogo(
    heroItem: HomeHeroItem,
    isLoadingLogoState: MutableState<Boolean>,
    heroLogoUrlState: MutableState<String>
) {
    isLoadingLogoState.value = true
    // A key such as "tv_123" becomes "123" and marks the item as TV; "movie_456" becomes "456".
    val tmdbId = heroItem.watchlistKey.removePrefix("tv_").removePrefix("movie_")
    val isTv = heroItem.watchlistKey.startsWith("tv_")
    // Only Tmdb hero items can supply an IMDb id; any other item passes null.
    val imdbId = (heroItem as? HomeHeroItem.Tmdb)?.movie?.externalIds?.imdbId
    val logoCandidate = ContentLogoResolver.resolveLogo(tmdbId, isTv, imdbId)
    heroLogoUrlState.value = logoCandidate
    isLoadingLogoState.value = false
}
