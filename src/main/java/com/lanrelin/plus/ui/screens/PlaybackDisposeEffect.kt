/*
 * Cleanup that runs when the playback screen's effect is disposed. It detaches the notification
 * from the player and saves the playback position. It tears the stream session and player down
 * unless playback continues in the mini player or in picture-in-picture.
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

class PlaybackDisposeEffect(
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
        val pos = nativeExoPlayer?.currentPosition ?: 0L
        // currentPosition is in milliseconds, so a position of one second or less, such as 800, is
        // not saved. Season and episode are sent only for TV playback.
        if (pos > 1000 && viewModel != null) {
            viewModel.savePlaybackProgress(movie.tmdbID.toString(), pos, if (isTvPlayback) currentSeason.value else null, if (isTvPlayback) currentEpisode.value else null)
        }
        val isMiniPlayer = viewModel?.uiState?.value?.isMiniPlayerActive == true
        val isPip = activity?.isInPictureInPictureMode == true
        // In mini player or picture-in-picture mode the player keeps running, so the session, the
        // player and the view model reference are left intact.
        if (!isMiniPlayer && !isPip) {
            val itemId = if (isTvPlayback) "tv_${movie.tmdbID}_s${currentSeason.value}_e${currentEpisode.value}" else "movie_${movie.tmdbID}"
            CleanStreamFetcher.cancelStreamSession(context, itemId)
            nativeExoPlayer?.stop()
            nativeExoPlayer?.release()
            // The view model reference is cleared only if it still points at this player, so a
            // newer player held there is kept.
            if (viewModel?.activeExoPlayer == nativeExoPlayer && viewModel != null) {
                viewModel.activeExoPlayer = null
            }
        }
    }
}
