/*
 * Suspends until the given drawer has finished opening.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) = drawerState.open()
