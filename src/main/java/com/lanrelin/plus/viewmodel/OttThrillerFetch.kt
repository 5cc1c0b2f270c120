/*
 * Fetches movies for a fixed genre id with one provider and region.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

class OttThrillerFetch(private val model: MainViewModel, private val apiKey: String, private val providerId: Int, private val region: String?) {
    /**
     * A null region throws at !!, and the catch turns it, like any failure, into an empty list.
     */
    suspend fun fetch(): List<TmdbMovie> = try { model.repository.fetchMoviesByGenreAndProvider(apiKey, 53, providerId, region = region!!) } catch (_: Throwable) { emptyList() }
}
