/*
 * Orders TmdbEpisode items by ascending episodeNumber. The type parameter is unchecked, so the
 * casts throw on any other element type.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbEpisode
import java.util.Comparator
import kotlin.comparisons.compareValues

class EpisodeNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aEp = a as TmdbEpisode
        val bEp = b as TmdbEpisode
        return compareValues(aEp.episodeNumber, bEp.episodeNumber)
    }
}
