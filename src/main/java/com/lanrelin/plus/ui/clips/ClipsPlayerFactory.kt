package com.lanrelin.plus.ui.clips

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Creates the ExoPlayer the clips feed swipes between. It reads through the
 * shared clip cache, uses small buffers and loops the current clip.
 */
@OptIn(UnstableApi::class)
internal object ClipsPlayerFactory {

    fun create(context: Context): ExoPlayer {
        // Application context only, matching the singleton cache it reads through.
        val app = context.applicationContext
        val mediaSourceFactory = DefaultMediaSourceFactory(ClipsMediaCache.dataSourceFactory(app))
        // Playback starts with 0.5 s buffered and resumes after a stall at 1 s. Loading keeps
        // between 2.5 s and 15 s ahead.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 2_500,
                /* maxBufferMs = */ 15_000,
                // Start playback as soon as ~0.5s is buffered.
                /* bufferForPlaybackMs = */ 500,
                /* bufferForPlaybackAfterRebufferMs = */ 1_000
            )
            .build()
        // Audio focus loss and headphone unplugging both pause playback.
        return ExoPlayer.Builder(app)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply {
                // Loops the current item only. Playback starts as soon as it is ready.
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = true
            }
    }
}
