/*
 * Suspends until the drawer opens; a null drawer state does nothing.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.DrawerState

private suspend fun openHomeHeaderDrawer(drawerState: DrawerState?) {
    drawerState?.open()
}
