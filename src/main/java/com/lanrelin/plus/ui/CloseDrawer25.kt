/*
 * Wraps a DrawerState so that a suspending call on the instance closes that drawer.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

class CloseDrawer25(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
