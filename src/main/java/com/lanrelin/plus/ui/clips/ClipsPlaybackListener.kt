package com.lanrelin.plus.ui.clips

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Records which clip has visibly rendered, keyed by media ID, and re-prepares the player after an
 * error.
 */
class ClipsPlaybackListener(
    private val player: ExoPlayer,
    private val renderedClipId: MutableState<String?>,
    private val viewModel: ClipsViewModel
) : Player.Listener {

    /** Marks the current clip as rendered once its first frame has been drawn. */
    override fun onRenderedFirstFrame() {
        // With no current media item this stores null, clearing the rendered mark.
        renderedClipId.value = player.currentMediaItem?.mediaId
    }

    /**
     * Also marks the current clip as rendered once playback starts and the video size is
     * known, in case onRenderedFirstFrame was not delivered.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // A zero width means the video size is not known yet, so playback alone does not count as
        // rendered.
        if (isPlaying && player.videoSize.width > 0) {
            val id = player.currentMediaItem?.mediaId
            if (renderedClipId.value != id) {
                renderedClipId.value = id
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED && viewModel.autoPlayNext.value) {
        }
    }

    /** Re-prepares the player to retry the current clip after a playback error. */
    override fun onPlayerError(error: PlaybackException) {
        player.prepare()
    }
}
