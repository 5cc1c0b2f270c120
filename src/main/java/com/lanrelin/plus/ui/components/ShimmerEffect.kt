/*
 * Paints a loading placeholder as a moving gradient background. composed gives each element it is
 * applied to its own infinite transition.
 */
package com.lanrelin.plus.ui.components


import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.runtime.getValue

// Loading placeholder: a light band sweeping across a dark block.
fun Modifier.shimmerEffect(): Modifier = composed {
    // x runs linearly from 0 to 1000 px over each 1200 ms, then jumps back to 0.
    val x by rememberInfiniteTransition(label = "shimmer").animateFloat(
        0f, 1000f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "shimmerX"
    )
    // The 300 px band ends at x. At 600 ms x is 500, so the light centre sits at 350 px, and
    // outside the band the gradient clamps to the dark edge colour.
    background(
        Brush.linearGradient(
            listOf(Color(0xFF1E1E28), Color(0xFF3A3A48), Color(0xFF1E1E28)),
            start = Offset(x - 300f, 0f), end = Offset(x, 0f)
        )
    )
}
