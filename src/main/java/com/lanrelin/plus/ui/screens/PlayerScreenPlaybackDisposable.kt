/*
 * Runs when the player screen's disposable effect leaves composition. It detaches the notification
 * manager and saves the resume position. It then tears down the player unless playback continues
 * in the mini player or picture-in-picture. Season and episode are read at dispose time, so they
 * name the episode playing when the screen closes.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerNotificationManager
import com.lanrelin.plus.data.CleanStreamFetcher
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.savePlaybackProgress

private class PlayerScreenPlaybackDisposable(
    private val notificationManager: PlayerNotificationManager?,
    private val nativeExoPlayer: ExoPlayer?,
    private val viewModel: MainViewModel?,
    private val movie: TmdbMovie,
    private val isTvPlayback: Boolean,
    private val activity: Activity?,
    private val context: Context,
    private val currentSeason: MutableState<Int?>,
    private val currentEpisode: MutableState<Int?>
) : DisposableEffectResult {
    override fun dispose() {
        notificationManager?.setPlayer(null)

        val resumePosition = nativeExoPlayer?.currentPosition ?: 0L
        // Positions of one second or less are not saved, and this includes 0 when no player
        // exists.
        if (resumePosition > 1000L) {
            viewModel?.savePlaybackProgress(movie.tmdbID.toString(), resumePosition, if (isTvPlayback) currentSeason.value else null, if (isTvPlayback) currentEpisode.value else null)
        }
        val isBackgroundPlay = viewModel?.uiState?.value?.isMiniPlayerActive == true || (activity != null && activity.isInPictureInPictureMode)
        if (!isBackgroundPlay) {
            // Uses the same key format as the custom subtitle preference, for example tv_42_s1_e3
            // or movie_42.
            val mediaIdKey = if (isTvPlayback) "tv_${movie.tmdbID}_s${currentSeason.value}_e${currentEpisode.value}" else "movie_${movie.tmdbID}"
            CleanStreamFetcher.cancelStreamSession(context, mediaIdKey)
            nativeExoPlayer?.stop()
            nativeExoPlayer?.release()
            if (viewModel?.activeExoPlayer == nativeExoPlayer) viewModel?.activeExoPlayer = null
        }
    }
}
