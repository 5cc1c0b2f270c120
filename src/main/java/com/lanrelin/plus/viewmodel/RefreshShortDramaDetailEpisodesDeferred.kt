/*
 * Fetches a drama's episodes by source and returns them with a flag.
 */
package com.lanrelin.plus.viewmodel

internal suspend fun MainViewModel.loadEpisodesDeferred(
    source: String, dramaId: String, title: String?, currentLang: String
): Pair<List<Any>?, Boolean> {
    val episodes = if (source == "reelshort") {
        shortDramaRepository.fetchReelShortEpisodes(dramaId, title ?: "", currentLang)
    } else {
        shortDramaRepository.fetchDramaboxEpisodes(dramaId)
    }

    // Case: Main language returned nothing, try English fallback
    if (episodes.isNullOrEmpty() && currentLang != "en" && source == "reelshort") {
        val enEpisodes = shortDramaRepository.fetchReelShortEpisodes(dramaId, title ?: "", "en")
        // The flag is true only if English returned episodes. An empty English result still
        // replaces the original one.
        return Pair(enEpisodes, !enEpisodes.isNullOrEmpty())
    }

    return Pair(episodes, false)
}
