/*
 * Wraps a DrawerState; invoke must run inside a coroutine because closing suspends.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

class LanreLinAppDrawerClose31(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
