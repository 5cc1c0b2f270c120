/*
 * Resolves a playable trailer stream for a media id and starts a looping ExoPlayer on it,
 * reporting progress through shared Compose states. The extractor is tried on a YouTube watch URL
 * first and then on a server trailer page. The player is built on the main thread and stored in
 * exoPlayerState, and its listener later sets isVideoLoaded or isErrorState.
 */
package com.lanrelin.plus.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.lanrelin.plus.core.trailer.InAppYouTubeExtractor
import com.lanrelin.plus.data.stubUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTrailer(
    mediaId: String,
    extractor: InAppYouTubeExtractor,
    mediaType: String,
    context: Context,
    isMuted: MutableState<Boolean>,
    isVideoLoaded: MutableState<Boolean>,
    isErrorState: MutableState<Boolean>,
    exoPlayerState: MutableState<ExoPlayer?>
) {
    try {
        val trailerUrl = "https://www.youtube.com/watch?v=$mediaId"
        val httpTrailerUrl = "https://www.media-host.example/s/trailer/?id=$mediaId&type=$mediaType"

        // Fall back to the server-side trailer page when the YouTube link yields nothing
        val url = extractor.extractPlaybackSource(trailerUrl)
            ?: extractor.extractPlaybackSource(httpTrailerUrl)

        // A result with a blank videoUrl counts as a failure, the same as no result.
        if (url != null && url.videoUrl.isNotBlank()) {
            // The player is built on the main thread, so its listener callbacks and these state
            // writes run there too.
            withContext(Dispatchers.Main) {
                val player = ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(stubUrl(url.videoUrl)))
                    prepare()
                    playWhenReady = true
                    // The mute flag is read only once here, so a later toggle must set the volume
                    // on the stored player.
                    volume = if (isMuted.value) 0f else 1f
                    repeatMode = Player.REPEAT_MODE_ONE
                    
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            // Only the ready state is handled, so buffering after the first load
                            // does not reset isVideoLoaded.
                            if (playbackState == Player.STATE_READY) {
                                isVideoLoaded.value = true
                            }
                        }
                        override fun onPlayerError(error: PlaybackException) {
                            isErrorState.value = true
                        }
                    })
                }
                // Storing the player hands it to whatever later releases exoPlayerState.
                exoPlayerState.value = player
            }
        } else {
            withContext(Dispatchers.Main) { isErrorState.value = true }
        }
    } catch (_: Exception) {
        // Any exception from the extractor or the player setup ends in the error state instead of
        // propagating.
        withContext(Dispatchers.Main) { isErrorState.value = true }
    }
}
