/*
 * Supplies the player notification's title and text from the movie and, for TV playback, the
 * current season and episode state. Both values are re-read on every call, so the notification
 * shows whatever season and episode the state holds when it refreshes.
 */
package com.lanrelin.plus.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.ui.PlayerNotificationManager
import com.lanrelin.plus.data.TmdbMovie

/**
 * Media description adapter for the player notification.
 * It exposes a title and text; no content intent or large icon is provided.
 */
internal class ImdbPlayerNotificationAdapter(
    private val isTvPlayback: Boolean,
    private val movie: TmdbMovie,
    private val currentSeasonState: MutableState<Int?>,
    private val currentEpisodeState: MutableState<Int?>
) : PlayerNotificationManager.MediaDescriptionAdapter {
    /**
     * TV titles append season and episode to the display title, e.g. season 2, episode 5 gives
     * "<title> S2 E5"; movies get the bare display title.
     */
    override fun getCurrentContentTitle(player: Player): CharSequence {
        return if (isTvPlayback) {
            "${movie.displayTitle} S${currentSeasonState.value} E${currentEpisodeState.value}"
        } else {
            movie.displayTitle
        }
    }

    /**
     * Returning null means tapping the notification opens nothing.
     */
    override fun createCurrentContentIntent(player: Player): android.app.PendingIntent? = null

    /**
     * The secondary line repeats only the season and episode for TV, or the fixed word "Movie".
     */
    override fun getCurrentContentText(player: Player): CharSequence {
        return if (isTvPlayback) {
            "S${currentSeasonState.value} E${currentEpisodeState.value}"
        } else {
            "Movie"
        }
    }

    /**
     * Returning null without using the callback leaves the notification without artwork.
     */
    override fun getCurrentLargeIcon(
        player: Player,
        callback: PlayerNotificationManager.BitmapCallback
    ): Bitmap? {
        return null
    }
}
