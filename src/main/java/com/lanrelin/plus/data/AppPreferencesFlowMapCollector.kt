/*
 * Turns each DataStore preferences snapshot into a single AppPreferences value and forwards it to
 * the wrapped downstream collector. AppPreferencesFlowMapped creates one of these for every
 * collection of its upstream flow, so every new snapshot produces one new settings object.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Builds [AppPreferences] from the stored preferences, filling in
 * defaults for values that have not been saved.
 */
class AppPreferencesFlowMapCollector(
    private val downstream: FlowCollector<AppPreferences>,
) : FlowCollector<Preferences> {
    /**
     * Any key that has not been saved falls back to a fixed default. For example, a missing
     * subtitle font size becomes 16f and a missing vertical position becomes 0.18f.
     */
    override suspend fun emit(value: Preferences) {
        // The default server index is stored as a string. A missing value, or one that is not a
        // number such as "abc", becomes 0 through toIntOrNull.
        downstream.emit(
            AppPreferences(
                themeMode = value[AppDataStore.THEME_MODE] ?: "System",
                accentColor = value[AppDataStore.ACCENT_COLOR] ?: "LanreLinColor",
                playbackQuality = value[AppDataStore.PLAYBACK_QUALITY] ?: "Auto (Best)",
                language = value[AppDataStore.LANGUAGE] ?: "English",
                subtitlesEnabled = value[AppDataStore.SUBTITLES_ENABLED] ?: true,
                notificationsEnabled = value[AppDataStore.NOTIFICATIONS_ENABLED] ?: true,
                reducedMotion = value[AppDataStore.REDUCED_MOTION] ?: false,
                hybridMode = value[AppDataStore.HYBRID_MODE] ?: false,
                defaultServerIndex = value[AppDataStore.DEFAULT_SERVER_INDEX]?.toIntOrNull() ?: 0,
                smartDownloads = value[AppDataStore.SMART_DOWNLOADS_ENABLED] ?: true,
                subtitleFontSize = value[AppDataStore.SUBTITLE_FONT_SIZE] ?: 16f,
                subtitleColor = value[AppDataStore.SUBTITLE_COLOR] ?: -1,
                subtitleBackgroundColor = value[AppDataStore.SUBTITLE_BACKGROUND_COLOR] ?: 0,
                subtitleVerticalPos = value[AppDataStore.SUBTITLE_VERTICAL_POS] ?: 0.18f,
                subtitleOffsetMs = value[AppDataStore.SUBTITLE_OFFSET_MS] ?: 0L,
                trailersMuted = value[AppDataStore.TRAILERS_MUTED] ?: false,
            )
        )
    }

}
