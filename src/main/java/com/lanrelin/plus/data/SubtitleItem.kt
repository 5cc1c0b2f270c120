package com.lanrelin.plus.data

// One subtitle file found by a subtitle search.
data class SubtitleItem(
    val id: String,
    val releaseName: String,
    val language: String,
    val downloadUrl: String,
    val quality: String
)
