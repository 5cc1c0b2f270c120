/*
 * Opens the drawer, suspending until it is open; a null drawer state does nothing.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState?) {
    drawerState?.open()
}
