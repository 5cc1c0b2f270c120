/*
 * Suspending callable that closes the drawer, returning once its close animation ends.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

internal class DrawerCloser(
    private val drawerState: DrawerState
) {
    suspend operator fun invoke() {
        drawerState.close()
    }
}
