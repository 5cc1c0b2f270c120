package com.lanrelin.plus.data

/**
 * One SubDL or Wyzie search hit, built field by field in LanreLinRepository.searchSubtitles.
 */
data class SubtitleItem(
    val id: String,
    val releaseName: String,
    val language: String,
    val downloadUrl: String,
    val quality: String
)
