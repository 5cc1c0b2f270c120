/*
 * Calling an instance like a function suspends until the wrapped DrawerState finishes closing.
 */
package com.lanrelin.plus.ui

import androidx.compose.material3.DrawerState

class CloseDrawer19(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
