package com.lanrelin.plus.ui.components

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Cleanup for recorder - stops and releases MediaRecorder when the dialog/composable is removed so no audio recording or resources are left behind
internal class VoiceRecorderDisposable(private val recorderState: MutableState<MediaRecorder?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            // stop() throws if recording never started. Any exception is swallowed so disposal
            // never crashes the UI.
            recorderState.value?.stop()
        } catch (_: Exception) {}
        try {
            recorderState.value?.release()
        } catch (_: Exception) {}
    }
}
