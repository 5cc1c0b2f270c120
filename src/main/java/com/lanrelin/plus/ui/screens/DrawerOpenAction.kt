/*
 * Suspends while the given drawer state opens, until its animation ends.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.DrawerState

internal class DrawerOpenAction(private val drawerState: DrawerState) {

    suspend fun perform() {
        drawerState.open()
    }
}
