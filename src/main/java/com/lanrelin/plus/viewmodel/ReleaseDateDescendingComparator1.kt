/*
 * Sorts movies newest first by releaseDate or, if it is null, firstAirDate, compared as strings,
 * so undated movies sort last.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

class ReleaseDateDescendingComparator1 : Comparator<TmdbMovie> {
    override fun compare(a: TmdbMovie, b: TmdbMovie): Int {
        val dateA = b.releaseDate ?: b.firstAirDate ?: ""
        val dateB = a.releaseDate ?: a.firstAirDate ?: ""
        return compareValues(dateA, dateB)
    }
}
