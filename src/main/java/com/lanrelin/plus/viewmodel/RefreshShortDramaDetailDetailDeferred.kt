/*
 * Chooses the detail fetch by source: ReelShort takes the id, the title (null becomes empty) and
 * the language, while any other source takes only the id.
 */
package com.lanrelin.plus.viewmodel

internal suspend fun MainViewModel.loadDetailDeferred(
    source: String, dramaId: String, title: String?, currentLang: String
) = if (source == "reelshort") {
    shortDramaRepository.fetchReelShortDetail(dramaId, title ?: "", currentLang)
} else {
    shortDramaRepository.fetchDramaboxDetail(dramaId)
}
