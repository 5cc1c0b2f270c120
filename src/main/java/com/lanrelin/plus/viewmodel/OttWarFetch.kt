package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

// 장르와 OTT 제공자로 영화 목록을 가져오고, 실패하면 빈 목록을 반환
class OttWarFetch(private val model: MainViewModel, private val apiKey: String, private val providerId: Int, private val region: String?) {
    /**
     * A null region fails at !! inside the try, so the result is an empty list.
     */
    suspend fun fetch(): List<TmdbMovie> = try { model.repository.fetchMoviesByGenreAndProvider(apiKey, 10752, providerId, region = region!!) } catch (_: Throwable) { emptyList() }
}
