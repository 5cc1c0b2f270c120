/*
 * Defines reusable Compose ContentTransform values for forward navigation, backward navigation,
 * the fullscreen player and tab switching. Each pairs an enter animation with an exit animation
 * through togetherWith. Slides and scales use FastOutSlowInEasing, while fades use the default
 * easing of tween. Forward and backward mirror each other, so a pop reverses a push.
 */
package com.lanrelin.plus.ui.theme

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

object LanreLinTransitions {

    /**
     * Durations are in milliseconds. All parts of a spec share one value, so enter and exit finish
     * together.
     */
    private const val DURATION_FORWARD_MS = 300
    private const val DURATION_BACKWARD_MS = 300
    private const val DURATION_PLAYER_MS = 350
    private const val DURATION_TAB_MS = 220

    /**
     * The new screen enters from 15% of the width to the right, fading in and growing from 96%
     * scale. The old screen moves 10% left, so with a 1080 px width that is +162 px in and -108 px
     * out. toInt truncates toward zero.
     */
    val forwardTransitionSpec: ContentTransform = (
        slideInHorizontally(
            animationSpec = tween(DURATION_FORWARD_MS, easing = FastOutSlowInEasing)
        ) { fullWidth -> (fullWidth * 0.15f).toInt() } +
            fadeIn(animationSpec = tween(DURATION_FORWARD_MS)) +
            scaleIn(
                animationSpec = tween(DURATION_FORWARD_MS, easing = FastOutSlowInEasing),
                initialScale = 0.96f
            )
        ) togetherWith
        slideOutHorizontally(
            animationSpec = tween(DURATION_FORWARD_MS, easing = FastOutSlowInEasing)
        ) { fullWidth -> -(fullWidth * 0.1f).toInt() } +
        fadeOut(animationSpec = tween(DURATION_FORWARD_MS))

    /**
     * The incoming screen slides in from 10% left, and the outgoing one slides 15% right while
     * shrinking to 96%.
     */
    val backwardTransitionSpec: ContentTransform = (
        slideInHorizontally(
            animationSpec = tween(DURATION_BACKWARD_MS, easing = FastOutSlowInEasing)
        ) { fullWidth -> -(fullWidth * 0.1f).toInt() } +
            fadeIn(animationSpec = tween(DURATION_BACKWARD_MS))
        ) togetherWith
        slideOutHorizontally(
            animationSpec = tween(DURATION_BACKWARD_MS, easing = FastOutSlowInEasing)
        ) { fullWidth -> (fullWidth * 0.15f).toInt() } +
        fadeOut(animationSpec = tween(DURATION_BACKWARD_MS)) +
        scaleOut(
            animationSpec = tween(DURATION_BACKWARD_MS, easing = FastOutSlowInEasing),
            targetScale = 0.96f
        )

    /**
     * The player rises from 20% of the height below, fading in and scaling up from 95%. Outgoing
     * content slides down by the same 20%.
     */
    val playerFullscreenTransitionSpec: ContentTransform = (
        slideInVertically(
            animationSpec = tween(DURATION_PLAYER_MS, easing = FastOutSlowInEasing)
        ) { fullHeight -> (fullHeight * 0.2f).toInt() } +
            fadeIn(animationSpec = tween(DURATION_PLAYER_MS)) +
            scaleIn(
                animationSpec = tween(DURATION_PLAYER_MS, easing = FastOutSlowInEasing),
                initialScale = 0.95f
            )
        ) togetherWith
        slideOutVertically(
            animationSpec = tween(DURATION_PLAYER_MS, easing = FastOutSlowInEasing)
        ) { fullHeight -> (fullHeight * 0.2f).toInt() } +
        fadeOut(animationSpec = tween(DURATION_PLAYER_MS))

    /**
     * Tab changes only cross-fade, with no movement, over the shortest duration.
     */
    val tabSwitchTransitionSpec: ContentTransform = (
        fadeIn(animationSpec = tween(DURATION_TAB_MS))
        ) togetherWith
        fadeOut(animationSpec = tween(DURATION_TAB_MS))
}
