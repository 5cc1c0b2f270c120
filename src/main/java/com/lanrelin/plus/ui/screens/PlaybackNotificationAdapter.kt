/*
 * Supplies notification text for Media3's PlayerNotificationManager from a fixed movie and the
 * current season and episode state, with no tap intent or large icon.
 */
package com.lanrelin.plus.ui.screens

import android.app.PendingIntent
import android.graphics.Bitmap

import androidx.annotation.OptIn
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerNotificationManager

import com.lanrelin.plus.data.TmdbMovie

// Simple MediaDescriptionAdapter for notification
@OptIn(UnstableApi::class)
class PlaybackNotificationAdapter(
    private val isTvPlayback: Boolean,
    private val movie: TmdbMovie,
    private val currentSeason: MutableState<Int?>,
    private val currentEpisode: MutableState<Int?>
) : PlayerNotificationManager.MediaDescriptionAdapter {
    override fun getCurrentContentTitle(player: Player): CharSequence {
        // Season and episode are read on every call, so the title follows the current state, and a
        // null value prints as "null", as in "Title Snull E3".
        return if (isTvPlayback) {
            "${movie.displayTitle} S${currentSeason.value} E${currentEpisode.value}"
        } else {
            movie.displayTitle
        }
    }

    override fun createCurrentContentIntent(player: Player): PendingIntent? = null

    override fun getCurrentContentText(player: Player): CharSequence {
        // Movies get the fixed text "Movie".
        return if (isTvPlayback) {
            "S${currentSeason.value} E${currentEpisode.value}"
        } else {
            "Movie"
        }
    }

    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? = null
}
