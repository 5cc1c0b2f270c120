/*
 * Merges a MetaOverride into a TmdbMovie through copy: each non-null override field replaces the
 * original, and a null override returns the receiver unchanged.
 */
package com.lanrelin.plus.data

/** Özel içerik override'ını TmdbMovie üzerine uygular. */
fun TmdbMovie.applyMetaOverride(override: MetaOverride?): TmdbMovie {
    if (override == null) return this
    // For TV entries the title and date go to name and firstAirDate, leaving title and releaseDate
    // as they were.
    return copy(
        title = if (isTv) title else (override.title ?: title),
        name = if (isTv) (override.title ?: name) else name,
        overview = override.overview ?: overview,
        releaseDate = if (isTv) releaseDate else (override.releaseDate ?: releaseDate),
        firstAirDate = if (isTv) (override.releaseDate ?: firstAirDate) else firstAirDate,
        posterPath = override.posterUrl ?: posterPath,
        backdropPath = override.backdropUrl ?: backdropPath,
        voteAverage = override.voteAverage ?: voteAverage,
        customBadgeText = override.badgeText ?: customBadgeText
    )
}
