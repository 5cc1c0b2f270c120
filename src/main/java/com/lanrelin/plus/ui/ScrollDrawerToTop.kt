/*
 * Jumps the drawer's scroll position to the top without animation, but only while the drawer is
 * open.
 */
package com.lanrelin.plus.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.DrawerState

private suspend fun scrollDrawerToTop(
    drawerState: DrawerState,
    drawerScrollState: ScrollState
) {
    if (drawerState.isOpen) {
        drawerScrollState.scrollTo(0)
    }
}
