/*
 * Draws a video seek bar: a track with buffered and played portions, a round thumb, and a time
 * badge above the thumb while dragging. Position, buffer and duration arrive in milliseconds and
 * become fractions of the bar's measured width. The bar keeps its own drag state, so during a drag
 * the thumb follows the finger instead of playback. A tap seeks at once. A drag reports its start
 * and end through onSeekingStateChanged and calls onSeek only on release, using the last drag
 * fraction. formatSeekTime turns the previewed position into the badge text.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun VideoScrubberBar(
    currentPositionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long = 0L,
    previewImageModel: Any? = null,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    showThumb: Boolean = true,
    onSeek: (Long) -> Unit,
    onSeekingStateChanged: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // A zero or negative duration returns before any state is created, so nothing is drawn and the
    // divisions below never divide by zero.
    if (durationMs <= 0) return

    val density = LocalDensity.current
    var isDragging by remember { mutableStateOf(false) }
    var dragFraction by remember { mutableFloatStateOf(0f) }
    // onSizeChanged fills this in after the first layout. Until then it stays 0, and the thumb and
    // badge are not drawn.
    var componentWidthPx by remember { mutableIntStateOf(0) }

    // Fractions are clamped to 0..1, so 30,000 of 120,000 ms gives 0.25, and a position past the
    // duration still draws a full bar.
    val progressFraction = (currentPositionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    val bufferFraction = (bufferedPositionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    // During a drag the thumb and the progress fill both follow the finger, so playback updates
    // arriving mid-drag cannot pull the thumb back.
    val thumbFraction = if (isDragging) dragFraction else progressFraction

    // For example, a fraction of 0.5 of 120,000 ms gives 60,000 ms, which shows as "1:00".
    val previewPositionMs = (durationMs * thumbFraction).toLong()
    // Keyed on the millisecond value, so the string is rebuilt only when the previewed time
    // changes.
    val previewTimeText = remember(previewPositionMs) { formatSeekTime(previewPositionMs) }

    // The thumb grows from 14 to 20 dp over 150 ms while dragging and shrinks back afterwards.
    val animatedThumbSize by animateDpAsState(
        targetValue = if (isDragging) 20.dp else 14.dp,
        animationSpec = tween(150),
        label = "thumbSize"
    )

    // The radius comes from the animated size, so the thumb stays centred on its fraction while it
    // grows.
    val thumbRadiusPx = with(density) { (animatedThumbSize / 2).toPx() }
    val thumbCenterPx = thumbFraction * componentWidthPx

    // Centre the time badge over the thumb, clamped to the bar's width
    val tooltipWidthDp = 64.dp
    val tooltipWidthPx = with(density) { tooltipWidthDp.toPx() }
    // On a 300 px bar where the badge is 128 px, a thumb at 10 px gives -54, clamped to 0, and a
    // thumb at 290 px gives 226, clamped to 172. The width check skips the clamp before
    // measurement.
    val tooltipOffsetPx = if (componentWidthPx > 0) {
        ((thumbCenterPx - (tooltipWidthPx / 2f)).coerceIn(0f, componentWidthPx - tooltipWidthPx))
    } else 0f

    // The measured width is shared by the track, thumb and badge maths, because the touch area
    // below also fills this width.
    Box(
        modifier = modifier.fillMaxWidth()
            .wrapContentHeight()
            .onSizeChanged { size -> componentWidthPx = size.width },
        contentAlignment = Alignment.TopStart
    ) {
        // Time tooltip badge
        if (isDragging && componentWidthPx > 0) {
            // The offset is applied at placement, and -36 dp lifts the badge above the bar's top
            // edge without adding to the bar's layout height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(tooltipOffsetPx.roundToInt(), (-36).dp.roundToPx()) }
            ) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color.Black.copy(alpha = 0.9f),
                    border = BorderStroke(1.dp, accentColor.copy(alpha = 0.7f)),
                    shadowElevation = 8.dp
                ) {
                    Text(
                        text = previewTimeText,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }

        // Scrubber Touch Area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .pointerInput(durationMs) {
                    // A tap seeks immediately and never sets isDragging. Both detectors are keyed
                    // on durationMs, so they restart with the new duration when it changes.
                    detectTapGestures(onTap = { offset ->
                        if (size.width > 0) {
                            val newFraction = (offset.x / size.width).coerceIn(0f, 1f)
                            dragFraction = newFraction
                            onSeek((durationMs * newFraction).toLong())
                        }
                    })
                }
                .pointerInput(durationMs) {
                    // This detector runs in its own pointerInput, so tap and drag detection work
                    // side by side on the same area.
                    detectDragGestures(
                        onDragStart = { offset ->
                            isDragging = true
                            onSeekingStateChanged?.invoke(true)
                            if (size.width > 0) {
                                // The drag fraction starts at the touch point, so the thumb jumps
                                // to the finger as soon as the drag begins.
                                dragFraction = (offset.x / size.width).coerceIn(0f, 1f)
                            }
                        },
                        onDragEnd = {
                            isDragging = false
                            onSeekingStateChanged?.invoke(false)
                            onSeek((dragFraction * durationMs).toLong())
                        },
                        onDragCancel = {
                            isDragging = false
                            onSeekingStateChanged?.invoke(false)
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            if (size.width > 0) {
                                // A finger moved past either end is clamped, which pins the thumb
                                // to that end. No seek happens here; only onDragEnd seeks, and a
                                // cancel just clears the drag state.
                                val newFrac = (change.position.x / size.width).coerceIn(0f, 1f)
                                dragFraction = newFrac
                            }
                        }
                    )
                },
            contentAlignment = Alignment.CenterStart
        ) {
            // Track background
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.25f))
            ) {
                // Buffered part
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(bufferFraction)
                        .background(Color.White.copy(alpha = 0.45f))
                )
                // Progress part
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(thumbFraction)
                        .background(accentColor)
                )
            }

            // The knob's left edge is placed at the centre minus the radius, so at fraction 0 it
            // hangs half a thumb to the left of the track.
            if (showThumb && componentWidthPx > 0) {
                // Scrubber knob
                Box(
                    modifier = Modifier
                        .offset(
                            x = with(density) { (thumbCenterPx - thumbRadiusPx).toDp() },
                            y = 0.dp
                        )
                        .size(animatedThumbSize)
                        .shadow(4.dp, CircleShape)
                        .clip(CircleShape)
                        .background(accentColor)
                )
            }
        }
    }
}

/**
 * Truncates to whole seconds, and negative input shows as zero. For example, 3,725,000 ms is 3,725
 * s, which gives 1:02:05, and 65,000 ms gives 1:05.
 */
private fun formatSeekTime(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    
    // Hours appear only when non-zero. Locale.US keeps ASCII digits whatever the device locale is.
    return if (hours > 0) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}
