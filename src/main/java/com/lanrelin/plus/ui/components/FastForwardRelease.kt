/*
 * Waits until the press is released or cancelled, then, only if fast forwarding was flagged,
 * clears that flag and reports currentSpeed through onSpeedChange.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.awaitFastForwardRelease(
    onSpeedChange: (Float) -> Unit,
    currentSpeed: Float,
    isFastForwarding: MutableState<Boolean>
) {
    tryAwaitRelease()
    if (isFastForwarding.value) {
        isFastForwarding.value = false
        onSpeedChange(currentSpeed)
    }
}
