/*
 * Wraps a DrawerState so the instance can be called to close it.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

// Closes the drawer
class LanreLinAppDrawerClose35(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
