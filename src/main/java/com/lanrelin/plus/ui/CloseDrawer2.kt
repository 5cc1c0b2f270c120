/*
 * Offers two ways to close a drawer: a private suspend function and a callable class.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer2(
    drawerState: DrawerState
) {
    drawerState.close()
}

class CloseDrawer2(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
