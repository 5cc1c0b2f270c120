/*
 * Looks up each saved anime id concurrently and returns the results that succeed.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.JikanAnime
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// 저장된 애니메이션들을 병렬로 조회하고, 조회에 실패한 항목은 제외
class SavedAnimeListLoader(private val animeIds: List<String>, private val model: MainViewModel) {
    suspend fun load(): List<JikanAnime> = coroutineScope {
        // Results keep the order of the ids, and failed lookups (null) are dropped, so an empty id
        // list gives an empty list.
        animeIds.map { id -> async { SavedAnimeLookup(model, id).lookup() } }.awaitAll().filterNotNull()
    }
}
