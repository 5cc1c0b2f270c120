/*
 * Turns horizontal drags into drawer open and close requests: each drag event checks pointer
 * position, step direction and drawer state, then launches the matching animation in the supplied
 * scope.
 */
package com.lanrelin.plus.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.material3.DrawerState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DrawerSwipeHandler(
    private val drawerState: DrawerState,
    private val scope: CoroutineScope
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { },
            onHorizontalDrag = { change, dragAmount ->
                if (change.position.x < size.width * 0.33f && dragAmount > 12f && !drawerState.isOpen) {
                    scope.launch { drawerState.open() }
                } else if (drawerState.isOpen && dragAmount < -12f) {
                    scope.launch { drawerState.close() }
                }
            }
        )
    }
}
