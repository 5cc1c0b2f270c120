/*
 * Closes the given drawer, suspending while its close animation runs.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer6(
    drawerState: DrawerState
) {
    drawerState.close()
}
