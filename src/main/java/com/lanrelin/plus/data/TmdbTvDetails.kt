/*
 * Reads a show's season count, last air date and season list; seasonsAirDates reduces that list to
 * the air dates it holds.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class TmdbTvDetails(
    @SerializedName("number_of_seasons") val numberOfSeasons: Int? = null,
    @SerializedName("last_air_date") val lastAirDate: String? = null,
    val seasons: List<TmdbSeasonSummary>? = null
) {
    // Seasons without an air date are skipped.
    val seasonsAirDates: List<String>
        get() = seasons.orEmpty().mapNotNull { it.airDate }
}
