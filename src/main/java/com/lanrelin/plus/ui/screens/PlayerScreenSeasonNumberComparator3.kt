package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbSeasonSummary
import java.util.Comparator

/**
 * Orders TmdbSeasonSummary values by ascending seasonNumber, and the type parameter T plays no
 * part.
 */
private class PlayerScreenSeasonNumberComparator3<T> : Comparator<TmdbSeasonSummary> {
    override fun compare(a: TmdbSeasonSummary, b: TmdbSeasonSummary): Int = compareValues(a.seasonNumber, b.seasonNumber)
}
