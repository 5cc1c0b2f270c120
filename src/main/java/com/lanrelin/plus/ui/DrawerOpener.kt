/*
 * Suspending callable that opens the drawer, returning once its open animation ends.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

internal class DrawerOpener(
    private val drawerState: DrawerState
) {
    suspend operator fun invoke() {
        drawerState.open()
    }
}
