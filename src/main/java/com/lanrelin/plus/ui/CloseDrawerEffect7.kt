/*
 * Closes the wrapped drawer state from a coroutine, suspending until its close animation finishes.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class CloseDrawerEffect7(private val drawerState: DrawerState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
