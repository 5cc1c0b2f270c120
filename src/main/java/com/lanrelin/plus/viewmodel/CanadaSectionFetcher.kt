/*
 * Loads titles for the country code CA through the shared repository, and any thrown error yields
 * an empty list instead.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

class CanadaSectionFetcher(private val model: MainViewModel, private val apiKey: String) {
    suspend operator fun invoke(): List<TmdbMovie> {
        return try {
            model.repository.fetchByCountry(apiKey, "CA")
        } catch (_: Throwable) { emptyList() }
    }
}
