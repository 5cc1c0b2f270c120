/*
 * Searches ReelShort by the title's first space-separated word. A null or blank title returns
 * null.
 */
package com.lanrelin.plus.viewmodel

internal suspend fun MainViewModel.loadSimilarDeferred(
    title: String?, currentLang: String
) = if (!title.isNullOrBlank()) {
    shortDramaRepository.searchReelShort(title.split(" ").first(), currentLang)
} else null
