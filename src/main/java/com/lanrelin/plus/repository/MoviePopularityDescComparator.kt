/*
 * Sorts TmdbMovie items by popularity, highest first, counting a null popularity as 0.0.
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.TmdbMovie

private class MoviePopularityDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aValue = (a as TmdbMovie).popularity ?: 0.0
        val bValue = (b as TmdbMovie).popularity ?: 0.0
        // The arguments are swapped, so 5.0 against 2.0 returns a negative value and 5.0 sorts
        // first.
        return compareValues(bValue, aValue)
    }
}
