package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

import kotlin.comparisons.compareValues

/** Compares movie or show release dates (earliest first), falling back to the first air date. */
internal class ReleaseDateComparator : Comparator<TmdbMovie> { override fun compare(a: TmdbMovie, b: TmdbMovie): Int = compareValues(a.releaseDate ?: a.firstAirDate, b.releaseDate ?: b.firstAirDate) }
