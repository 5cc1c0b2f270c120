/*
 * Holds the comment composer's media pieces and the attachment viewers. A picked photo or video
 * travels through a MutableState<Uri?> that the picker fills and the preview can clear. The voice
 * sheet records the microphone into one fixed cache file and passes that File to onAttach.
 * AudioCommentPlayer keeps an ExoPlayer per URL, with its listener and disposable tied to a
 * DisposableEffect, and CommentAttachment picks a viewer by the type string.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.lanrelin.plus.ui.components

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.lanrelin.plus.data.stubUrl
import java.io.File

/** The system's photo and video picker for a comment: what is picked lands in [selected]. */
@Composable
fun rememberCommentMediaPicker(selected: MutableState<Uri?>): () -> Unit {
    // A cancelled pick returns null and leaves any earlier selection in place.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) selected.value = uri }
    return { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }
}

/** The picked photo or video waiting to be sent with the comment, and a way to take it off. */
@Composable
fun SelectedCommentMedia(selected: MutableState<Uri?>) {
    // Nothing is drawn while no media is selected.
    val uri = selected.value ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(model = uri, contentDescription = "Selected media", modifier = Modifier.size(64.dp))
        TextButton(onClick = { selected.value = null }) { Text("Remove") }
    }
}

/**
 * The voice comment sheet: Record starts the microphone (asking for it first) and stops it, Attach Voice hands the recording
 * to [onAttach], Cancel closes.
 */
@Composable
fun VoiceCommentSheet(onDismiss: () -> Unit, onAttach: (File) -> Unit) {
    val context = LocalContext.current
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // The file name is fixed, so each new recording replaces the last one, including a file
    // already passed to onAttach.
    val file = remember { File(context.cacheDir, "voice_comment.m4a") }
    var recorded by remember { mutableStateOf(false) }
    // VoiceRecorderDisposable gets the recorder state and is what runs when the sheet leaves
    // composition.
    DisposableEffect(Unit) { VoiceRecorderDisposable(recorder) }
    // Deleting the old file and clearing recorded first keeps Attach Voice disabled until a new
    // take ends with data. On API 31 and up the Context constructor is used, since older versions
    // have only the deprecated no-argument one.
    val startRecording = {
        file.delete()
        recorded = false
        val created = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder())
        try {
            // MediaRecorder needs this order: the source, then the format, then the encoder and
            // output file, then prepare before start.
            recorder.value = created.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            // The recorder is stored only after start succeeds. On failure it is released here and
            // the recorder state stays null, so the sheet stays on Tap to record.
            created.release()
        }
    }
    // A denied permission does nothing, and the button stays idle.
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) startRecording() }
    // The button toggles: with a recorder running it stops, and otherwise it starts. It asks for
    // RECORD_AUDIO first when that permission has not been granted.
    val record = {
        val current = recorder.value
        if (current != null) {
            // stop throws when nothing valid was recorded, as after a very short tap. runCatching
            // lets release and the reset still run.
            runCatching { current.stop() }
            current.release()
            recorder.value = null
            // Only a non-empty file counts as recorded, so an empty take leaves Attach Voice
            // disabled.
            recorded = file.length() > 0
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1E1E1E), dragHandle = SharedUiLambdas.sheetDragHandle) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                SharedUiLambdas.voiceCommentTitle()
                IconButton(onClick = onDismiss, content = SharedUiLambdas.closeIcon)
            }
            Text(
                when {
                    recorder.value != null -> "Recording… tap to stop"
                    recorded -> "Recorded"
                    else -> "Tap to record"
                },
                color = Color.LightGray
            )
            // The button is red while recording and the theme's primary color otherwise.
            Button(
                onClick = record, shape = CircleShape, modifier = Modifier.size(72.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (recorder.value != null) Color.Red else MaterialTheme.colorScheme.primary),
                content = SharedUiLambdas.recordIcon
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onDismiss, content = SharedUiLambdas.voiceSheetCancelLabel)
                // Attach passes the cache file itself, which stays usable only until a new
                // recording starts.
                Button(onClick = { onAttach(file) }, enabled = recorded, content = SharedUiLambdas.attachVoiceLabel)
            }
        }
    }
}

/** A voice comment's player: play and pause from its URL, with its length once known. */
@Composable
fun AudioCommentPlayer(url: String) {
    val context = LocalContext.current
    // There is one player per URL, rebuilt when url changes, and its media item goes through
    // stubUrl.
    val player = remember(url) { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(stubUrl(url))) } }
    val isPlaying = remember(url) { mutableStateOf(false) }
    val durationMs = remember(url) { mutableLongStateOf(0L) }
    // The effect is keyed on player, so a new URL's player gets its own listener.
    // AudioCommentPlayerListener is handed the isPlaying and durationMs states that this row
    // reads.
    DisposableEffect(player) {
        val listener = AudioCommentPlayerListener(isPlaying, player, durationMs)
        player.addListener(listener)
        AudioCommentPlayerDisposable(player, listener)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Play prepares the player before each play call, while pause only pauses.
        IconButton(onClick = {
            if (isPlaying.value) player.pause() else { player.prepare(); player.play() }
        }) {
            Icon(
                if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying.value) "Pause voice comment" else "Play voice comment",
                tint = MaterialTheme.colorScheme.primary
            )
        }
        // For example, 95000 ms gives 95 s and shows Voice · 1:35. Under one second, or with the
        // length still unknown, the plain label shows.
        val seconds = durationMs.longValue / 1000
        Text(if (seconds > 0) "Voice · %d:%02d".format(seconds / 60, seconds % 60) else "Voice comment", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A comment's attachment by its type: a voice comment plays, a video opens in a player app, an image or GIF shows. */
@Composable
fun CommentAttachment(url: String, type: String?) {
    val context = LocalContext.current
    when (type) {
        "audio" -> AudioCommentPlayer(url)
        "video" -> TextButton(onClick = {
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }) { Text("▶ Play video") }
        else -> AsyncImage(
            model = url, contentDescription = if (type == "gif") "GIF" else "Attachment",
            modifier = Modifier.size(160.dp, 100.dp)
        )
    }
}
