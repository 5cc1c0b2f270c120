@file:JvmName("EuthopiarGlassTokensKt")

package com.lanrelin.plus.ui.theme

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Applies window-level backdrop blur for dialog/sheet views.
 *
 * Called inside a Dialog via SideEffect to access the dialog's Window.
 * The BlurBehind API (FLAG_BLUR_BEHIND + blurBehindRadius) blurs everything
 * behind the dialog window at the compositor level.
 *
 * Requires API 31+ (Build.VERSION_CODES.S). No-op on older devices.
 *
 * @param enabled Whether to enable the blur effect.
 * @param blurRadiusPx Blur radius in pixels (default 56).
 */
@Composable
fun ApplyWindowBlurEffect(
    enabled: Boolean = true,
    blurRadiusPx: Int = 56
) {
    // Composition locals can only be read in composable scope, so the view is captured here and
    // used later inside SideEffect.
    val view = LocalView.current

    // SideEffect runs a callback after every successful recomposition,
    // giving us access to the window instance for flag/attribute manipulation.
    SideEffect {
        // Direct parent first, otherwise the nearest DialogWindowProvider up the view tree.
        val window: Window? = (view.parent as? DialogWindowProvider)?.window
            ?: generateSequence(view.parent) { it.parent }
                .filterIsInstance<DialogWindowProvider>()
                .firstOrNull()
                ?.window

        // If no dialog window is found, or the API is below 31, nothing changes. blurBehindRadius
        // exists only from API 31.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This runs after every recomposition, so each branch rewrites the full blur state and
            // a change in enabled takes effect both ways.
            if (enabled) {
                // Enable blur-behind: the OS will blur everything behind this window.
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)

                // No window dimming.
                window.setDimAmount(0f)

                // Set the blur radius.
                window.attributes = window.attributes.apply {
                    // Changing the params object alone does not reach the window. Assigning it
                    // back to window.attributes applies the change.
                    blurBehindRadius = blurRadiusPx
                }
            } else {
                // Disabled — remove the flag and blur radius
                window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                window.attributes = window.attributes.apply {
                    // Clearing the flag leaves the stored radius in the params, so it is zeroed as
                    // well.
                    blurBehindRadius = 0
                }
            }
        }
    }
}

/**
 * Applies a glass card surface to any composable.
 *
 * The card consists of:
 * - A near-opaque dark fill (EuthopiarGlassTokens.fallbackFill, 95% opacity)
 * - A hairline white border (0.5dp at 16% opacity by default)
 *
 * @param shape The shape to clip the card to (e.g., RoundedCornerShape(28.dp)).
 * @param isAmoled Whether to use the AMOLED black variant of the glass fill.
 * @param borderWidth Width of the inner hairline border.
 * @param borderColor Color of the inner hairline border.
 */
fun Modifier.euthopiarGlassCard(
    shape: Shape = RoundedCornerShape(EuthopiarGlassTokens.RadiusDialog),
    isAmoled: Boolean = false,
    borderWidth: Dp = EuthopiarGlassTokens.HairlineWidth,
    borderColor: Color = EuthopiarGlassTokens.HairlineBorder,
): Modifier = composed {
    val fill = EuthopiarGlassTokens.fallbackFill(isAmoled)

    // The clip comes first so the fill and content stay inside the shape. The border is drawn
    // after the fill, so it sits on top of it.
    this
        .clip(shape)
        .background(fill, shape)
        .border(width = borderWidth, color = borderColor, shape = shape)
}
