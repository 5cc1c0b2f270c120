package com.lanrelin.plus.data

// A TMDB video entry; site "YouTube" means key is a YouTube video id.
data class TmdbVideo(
    val id: String,
    val key: String,
    val name: String? = null,
    val site: String? = null,
    val type: String? = null,
    val official: Boolean? = null
)
