/*
 * Same ordering as SeasonNumberComparator: season summaries by ascending seasonNumber, compared
 * through compareValues.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbSeasonSummary

import java.util.Comparator

import kotlin.comparisons.compareValues

class SeasonNumberComparator3 : Comparator<TmdbSeasonSummary> {
    override fun compare(a: TmdbSeasonSummary, b: TmdbSeasonSummary) = compareValues(a.seasonNumber, b.seasonNumber)

}
