/*
 * Orders TmdbSeasonSummary items by ascending seasonNumber. The type parameter is unchecked, so
 * the casts throw on any other element type.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbSeasonSummary
import java.util.Comparator
import kotlin.comparisons.compareValues

class SeasonNumberComparatorSecond<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aSeason = a as TmdbSeasonSummary
        val bSeason = b as TmdbSeasonSummary
        return compareValues(aSeason.seasonNumber, bSeason.seasonNumber)
    }
}
