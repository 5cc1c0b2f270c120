/*
 * Turns vertical scroll deltas passing through the connection into a shared visibility flag,
 * without affecting the scroll itself.
 */
package com.lanrelin.plus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

class BottomBarScrollConnection(private val bottomBarVisible: MutableState<Boolean>) : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Hide the bottom bar when scrolling down, show it again when scrolling up
            if (available.y < -15f) bottomBarVisible.value = false
            else if (available.y > 15f) bottomBarVisible.value = true
            // Returning zero consumes nothing, so the child still scrolls the full delta; a delta
            // between -15 and 15 (for example 10) leaves the flag unchanged.
            return Offset.Zero
        }
    }
