/*
 * Orders episodes by ascending episodeNumber through compareValues, for use in sorting calls.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbEpisode

import java.util.Comparator

import kotlin.comparisons.compareValues

class EpisodeNumberComparator : Comparator<TmdbEpisode> {
    override fun compare(a: TmdbEpisode, b: TmdbEpisode) = compareValues(a.episodeNumber, b.episodeNumber)

}
