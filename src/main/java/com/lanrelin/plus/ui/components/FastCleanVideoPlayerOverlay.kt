/*
 * Draws a full-screen black control surface over a video and turns gestures and button presses
 * into callbacks, while the caller keeps all player state. One pointerInput handler on the root
 * Box reads position, duration, lock and speed through rememberUpdatedState, because its block
 * starts once and would otherwise keep first-composition values. When locked, only an unlock
 * button shows and double taps and long presses do nothing; otherwise a top bar, a center
 * play/pause button, a scrubber and an optional similar-movies dialog show. A single tap toggles
 * the controls in both modes.
 */
package com.lanrelin.plus.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.TmdbMovie

/**
 * Play state, mute and lock come in as parameters and every change goes out through a callback, so
 * the overlay shows only what the caller recomposes it with. Local state covers UI matters such as
 * control visibility, the dialog flag and the fast-forward flag.
 */
@Composable
fun FastCleanVideoPlayerOverlay(
    title: String,
    subtitle: String? = null,
    isPlaying: Boolean,
    isLoading: Boolean = false,
    currentPositionMs: Long, durationMs: Long, bufferedPositionMs: Long,
    qualities: List<String>, selectedQuality: String, onQualitySelect: (String) -> Unit,
    subtitles: List<String> = emptyList(), selectedSubtitle: String?, onSubtitleSelect: (String?) -> Unit, onImportLocalSubtitle: (Uri) -> Unit,
    currentSpeed: Float, onSpeedChange: (Float) -> Unit, aspectMode: String, onAspectModeChange: (String) -> Unit,
    isMuted: Boolean, onToggleMute: () -> Unit, isLocked: Boolean, onToggleLock: () -> Unit,
    hasNextEpisode: Boolean = false, hasPrevEpisode: Boolean = false, onNextEpisode: () -> Unit = {}, onPrevEpisode: () -> Unit = {},
    currentSeason: Int? = null, currentEpisode: Int? = null,
    isFullScreen: Boolean = false,
    showFastStreamToggle: Boolean = true,
    onToggleFastStream: () -> Unit = {},
    similarMovies: List<TmdbMovie> = emptyList(),
    onSelectSimilarMovie: (TmdbMovie) -> Unit = {},
    onShuffleClick: (() -> Unit)? = null,
    onPlayPause: () -> Unit, onSeek: (Long) -> Unit, onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Prefer a low-resolution quality for fast streaming
    val fastQuality = remember(qualities) {
        // Picks the first label containing 360, 480 or SD in any case, else the last label, else
        // "360P". For example, ["1080P", "720P", "480p"] gives "480p" and ["1080P", "720P"] gives
        // "720P".
        qualities.firstOrNull {
            it.contains("360", ignoreCase = true) || it.contains("480", ignoreCase = true) || it.contains("SD", ignoreCase = true)
        } ?: qualities.lastOrNull() ?: "360P"
    }

    // Switch to the fast quality when it is available and not yet selected
    LaunchedEffect(fastQuality) {
        // The contains check keeps the "360P" fallback, which is used only for an empty list, from
        // triggering a selection. The effect is keyed on fastQuality alone, so a quality chosen
        // later is not replaced until fastQuality itself changes.
        if (selectedQuality != fastQuality && qualities.contains(fastQuality)) {
            onQualitySelect(fastQuality)
        }
    }

    var controlsVisible by remember { mutableStateOf(true) }
    var lastInteractionTime by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Only the dialog's onDismiss clears this flag. The dialog is composed only in the unlocked
    // branch, so locking hides it while the flag stays true, and it comes back on unlock.
    var showSimilarSheet by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Walks the ContextWrapper chain until an Activity turns up and yields null if the chain ends
    // first; a null activity makes the initial brightness 0.5.
    val activity = remember(context) {
        var ctx = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) return@remember ctx
            ctx = ctx.baseContext
        }
        null
    }
    val primaryColor = MaterialTheme.colorScheme.primary

    // Gesture system state variables
    var brightness by remember { mutableFloatStateOf(activity?.window?.attributes?.screenBrightness ?: 0.5f) }
    // Volume is held as a fraction of the music stream's range. For example, 6 of 15 steps gives
    // 0.4, and a zero maximum gives 0.5 instead of dividing by zero.
    var volume by remember {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val curr = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        mutableFloatStateOf(if (max > 0) curr / max else 0.5f)
    }
    var gestureHUDType by remember { mutableStateOf<String?>(null) }
    var gestureHUDValue by remember { mutableFloatStateOf(0f) }
    var doubleTapSide by remember { mutableStateOf<String?>(null) }

    // Instant Left/Right double-tap tracker states
    var doubleTapBasePos by remember { mutableLongStateOf(0L) }
    // Each side double tap overwrites the base position, the ±10000 ms offset and the tap time, so
    // the offset is set anew rather than added to the earlier one.
    var doubleTapAccumulatedDelta by remember { mutableLongStateOf(0L) }
    var lastDoubleTapTime by remember { mutableLongStateOf(0L) }

    // Slide-to-seek absolute tracking
    var slideSeekBasePos by remember { mutableLongStateOf(0L) }
    var slideSeekTargetPos by remember { mutableLongStateOf(0L) }

    var totalDragX by remember { mutableFloatStateOf(0f) }
    var totalDragY by remember { mutableFloatStateOf(0f) }
    var isDragDirectionLocked by remember { mutableStateOf(false) }
    var isHorizontalDrag by remember { mutableStateOf(false) }



    // Live State Trackers
    val currentPosState by rememberUpdatedState(currentPositionMs)
    // The double-tap handler computes its seek target from these at the moment of the tap.
    val durationMsState by rememberUpdatedState(durationMs)
    // Hold to fast-forward, for the same reason: the lock, the speed to go back to and the callback of the player shown now.
    val isLockedState by rememberUpdatedState(isLocked)
    // This value is read when the press begins, before onLongPress switches to 2f, so
    // awaitFastForwardRelease gets the speed that was in effect before the hold.
    val currentSpeedState by rememberUpdatedState(currentSpeed)
    val onSpeedChangeState by rememberUpdatedState(onSpeedChange)
    // The same state object is set by onLongPress before the speed change and is handed to
    // awaitFastForwardRelease.
    val isFastForwarding = remember { mutableStateOf(false) }

    Box(
        modifier = modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) {
                // Because onDoubleTap is supplied, detectTapGestures holds back onTap until the
                // double-tap window passes. onTap does not check the lock, so a tap still brings
                // back the unlock button in lock mode.
                detectTapGestures(
                    // Pressed and held, the video plays at double speed until the finger lifts.
                    onPress = { awaitFastForwardRelease(onSpeedChangeState, currentSpeedState, isFastForwarding) },
                    onLongPress = {
                        if (!isLockedState) {
                            isFastForwarding.value = true
                            onSpeedChangeState(2f)
                        }
                    },
                    onDoubleTap = { offset ->
                        if (!isLockedState) {
                            val width = size.width
                            val now = System.currentTimeMillis()

                            val latestPos = currentPosState
                            val latestDur = durationMsState

                            // The width is split 40/20/40. On a 1000 px surface, x above 600 jumps
                            // forward, x below 400 jumps back, and the middle toggles playback.
                            if (offset.x > width * 0.6f) {
                                // Completely instant forward leap (+10s)
                                doubleTapSide = "Right"
                                doubleTapBasePos = latestPos
                                doubleTapAccumulatedDelta = 10000L
                                lastDoubleTapTime = now

                                // At 595000 ms of a 600000 ms video, the target 605000 is clamped
                                // to 600000.
                                onSeek((latestPos + 10000L).coerceIn(0L, latestDur))
                            } else if (offset.x < width * 0.4f) {
                                // Completely instant backward leap (-10s)
                                doubleTapSide = "Left"
                                doubleTapBasePos = latestPos
                                doubleTapAccumulatedDelta = -10000L
                                lastDoubleTapTime = now

                                // At 4000 ms, the target -6000 is clamped to 0.
                                onSeek((latestPos - 10000L).coerceIn(0L, latestDur))
                            } else {
                                // Double tap center play / pause
                                onPlayPause()
                            }
                            // Any double tap accepted while unlocked, the center one included,
                            // shows the controls and stamps the interaction time.
                            lastInteractionTime = System.currentTimeMillis()
                            controlsVisible = true
                        }
                    },
                    onTap = {
                        controlsVisible = !controlsVisible
                        lastInteractionTime = System.currentTimeMillis()
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {


        // LOCK MODE LAYOUT
        if (isLocked) {
            // This 48 dp button at the bottom left is the only control in lock mode, and it fades
            // with the same controlsVisible flag that taps toggle.
            AnimatedVisibility(
                visible = controlsVisible,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(24.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Box(
                    modifier = Modifier.size(48.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.75f))
                        .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
                        .clickable { onToggleLock() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Lock, "Unlock Controls", Modifier.size(24.dp), Color.White)
                }
            }
        } else {
            // CONTROLS LAYER
            AnimatedVisibility(
                visible = controlsVisible,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The gradient darkens the top and bottom behind the bars and leaves the middle
                // clear.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.8f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.85f)
                            )
                        )),
                    contentAlignment = Alignment.TopStart
                ) {
                    // TOP BAR: back button and quick actions
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .statusBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                            .align(Alignment.TopCenter),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Back button on the left, plus optional shuffle button
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            IconButton(onClick = onBack) {
                                Icon(Icons.Filled.ArrowBack, "Back", tint = Color.White)
                            }

                            // A null onShuffleClick removes the button entirely.
                            if (onShuffleClick != null) {
                                IconButton(
                                    onClick = onShuffleClick
                                ) {
                                    Icon(Icons.Filled.Shuffle, "Shuffle", tint = Color.White)
                                }
                            }
                        }

                        // Mute toggle & Similar Movies button on the right
                        Row(
                            verticalAlignment = Alignment.CenterVertically, 
                            horizontalArrangement = Arrangement.Start
                        ) {
                             IconButton(onClick = onToggleMute) {
                                 Icon(if(isMuted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, "Mute", tint = Color.White)
                             }

                             // The spacer and header button appear only when there are similar
                             // movies, and the button only opens the dialog.
                             if (similarMovies.isNotEmpty()) {
                                 Spacer(modifier = Modifier.width(8.dp))
                                 MoreFromLanreLinHeaderButton(
                                     similarMovies = similarMovies,
                                     onClick = { showSimilarSheet = true }
                                 )
                             }


                        }
                    }

                    // Huge Center Play/Pause
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The icon follows isPlaying. Both this button and a center double tap
                        // call onPlayPause.
                        IconButton(
                            onClick = onPlayPause,
                            modifier = Modifier.size(64.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        ) {
                            Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Play/Pause", modifier = Modifier.size(36.dp), tint = Color.White)
                        }
                    }

                    // The scrubber shares onSeek with the double-tap jumps.
                    VideoScrubberBar(
                        currentPositionMs = currentPositionMs, durationMs = durationMs, bufferedPositionMs = bufferedPositionMs,
                        accentColor = primaryColor, onSeek = onSeek,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 24.dp)
                    )


                }
            }


            if (showSimilarSheet) {
                // Selecting a movie passes it to onSelectSimilarMovie without changing
                // showSimilarSheet.
                MoreFromLanreLinDialog(
                    similarMovies = similarMovies,
                    onDismiss = { showSimilarSheet = false },
                    onSelectMovie = { 
                        onSelectSimilarMovie(it)
                    },
                    primaryColor = primaryColor
                )
            }
        }
    }
}
