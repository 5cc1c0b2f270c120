package com.lanrelin.plus.data

import com.lanrelin.plus.viewmodel.HomeSection

/** Up to [max] genre names, from the details' genres or else the genre ids, joined with " • ". */
fun TmdbMovie.getMovieGenreNames(max: Int): String =
    (genres?.map { it.name }?.takeIf { it.isNotEmpty() }
        ?: resolvedGenreIds.mapNotNull { id -> HomeSection.entries.firstOrNull { it.genreId == id }?.title })
        .take(max).joinToString(" • ")
