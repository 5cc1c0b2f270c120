/*
 * Sorts TmdbEpisode values by episodeNumber in ascending order, and compare ignores the type
 * parameter T.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbEpisode
import java.util.Comparator

private class PlayerScreenNestedEpisodeComparator<T> : Comparator<TmdbEpisode> {
    override fun compare(a: TmdbEpisode, b: TmdbEpisode): Int = compareValues(a.episodeNumber, b.episodeNumber)
}
