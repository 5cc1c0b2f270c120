/*
 * Bundles a sport key and name with a Compose vector icon.
 */
package com.lanrelin.plus.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

data class SportOption(
    val key: String,
    val name: String,
    val icon: ImageVector
)
