package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.JikanAnime

// 저장된 애니메이션 ID 하나를 조회하고, 실패하면 null 반환
class SavedAnimeLookup(private val model: MainViewModel, private val animeId: String) {
    suspend fun lookup(): JikanAnime? = try {
        // An ID that is not numeric or is outside Int range fails toInt and also yields null.
        model.repository.getAnimeById(animeId.toInt())
    } catch (_: Exception) { null }
}
