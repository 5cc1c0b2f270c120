/*
 * Invoking this object suspends while the Material 3 drawer it holds animates closed.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

class CloseDrawer23(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
