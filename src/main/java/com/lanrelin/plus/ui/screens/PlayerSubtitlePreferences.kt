package com.lanrelin.plus.ui.screens

import android.view.View
import androidx.media3.ui.PlayerView
import com.lanrelin.plus.data.AppPreferences
import com.lanrelin.plus.util.SubtitleViewUtils

// The player's captions as the settings keep them: shown or hidden, and their size, colour and background.
fun PlayerView.applySubtitlePreferences(prefs: AppPreferences?) {
    val view = subtitleView ?: return
    if (prefs == null) return
    view.visibility = if (prefs.subtitlesEnabled) View.VISIBLE else View.GONE
    SubtitleViewUtils.applySubtitleStyle(view, prefs.subtitleFontSize, prefs.subtitleColor, prefs.subtitleBackgroundColor)
}
