/*
 * Draws the clip player's controls: round translucent rail buttons, and a bottom bar with
 * play/pause, a seek slider and elapsed/total times. Both button overloads share one 48dp circular
 * box and differ only in where the icon comes from. The bar holds no state of its own: positions
 * come in as milliseconds, seeks leave through onSeek, and the slider works in 0..1 fractions of
 * totalMs.
 */
package com.lanrelin.plus.ui.clips.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Which way a double tap last sought, for the brief overlay. */
enum class SeekType { NONE, FORWARD, BACKWARD }

/** A round button of the clip's side rail; the icon's name is its description. */
@Composable
fun ClipActionButton(icon: ImageVector, onClick: () -> Unit, tint: Color = Color.White) {
    ClipActionBox(onClick) { Icon(icon, contentDescription = icon.name, tint = tint, modifier = Modifier.size(28.dp)) }
}

/**
 * A Painter has no name to use, so this overload gives the icon no content description.
 */
@Composable
fun ClipActionButton(icon: Painter, onClick: () -> Unit, tint: Color = Color.White) {
    ClipActionBox(onClick) { Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(28.dp)) }
}

/**
 * The 48dp circle has a 30% black fill behind the 28dp icon.
 */
@Composable
private fun ClipActionBox(onClick: () -> Unit, content: @Composable () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.3f))) { content() }
}

/** Play/pause, the position as a seekable bar, and the times. */
@Composable
fun ClipProgressBar(currentMs: Long, totalMs: Long, isPlaying: Boolean, onSeek: (Long) -> Unit, onTogglePlay: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onTogglePlay) {
            Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (isPlaying) "Pause" else "Play", tint = Color.White)
        }
        Box(Modifier.weight(1f)) {
            // The slider runs from 0 to 1. For example, 30000 of 120000 ms gives 0.25, and
            // dragging to 0.5 seeks to 60000 ms. A totalMs of 0 or less pins the slider at 0 and
            // drops every seek.
            Slider(
                value = if (totalMs > 0) (currentMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f,
                onValueChange = { if (totalMs > 0) onSeek((it * totalMs).toLong()) },
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White)
            )
        }
        Text("${clock(currentMs)} / ${clock(totalMs)}", color = Color.White, fontSize = 11.sp)
    }
}

/**
 * Shows whole seconds as minutes:seconds with no hour field, so 125000 ms gives 2:05 and 3725000
 * ms gives 62:05.
 */
private fun clock(ms: Long): String = (ms / 1000).let { "%d:%02d".format(it / 60, it % 60) }
