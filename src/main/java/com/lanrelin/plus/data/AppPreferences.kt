/*
 * One snapshot of the user's settings as appPreferencesFlow emits it; each field has a matching
 * key in AppDataStore.
 */
package com.lanrelin.plus.data

/**
 * No field has a default, so every value must be supplied.
 */
data class AppPreferences(
    val themeMode: String,
    val accentColor: String,
    val playbackQuality: String,
    val language: String,
    val subtitlesEnabled: Boolean,
    val notificationsEnabled: Boolean,
    val reducedMotion: Boolean,
    val hybridMode: Boolean,
    val defaultServerIndex: Int,
    val smartDownloads: Boolean,
    val subtitleFontSize: Float,
    val subtitleColor: Int,
    val subtitleBackgroundColor: Int,
    val subtitleVerticalPos: Float,
    val subtitleOffsetMs: Long,
    val trailersMuted: Boolean,
)
