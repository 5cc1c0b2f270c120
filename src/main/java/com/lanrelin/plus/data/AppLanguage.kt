/*
 * Describes one selectable language, pairing its app code with a TMDB locale and an RTL flag.
 */
package com.lanrelin.plus.data

data class AppLanguage(
    val code: String,
    val tmdbCode: String,   // TMDB API locale
    val displayName: String,
    val isRtl: Boolean = false,
)
