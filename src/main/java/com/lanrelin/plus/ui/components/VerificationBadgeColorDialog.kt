/*
 * Shows a dialog listing the badge colours from the FeatureGate allowedBadgeColors flow. Tapping a
 * row passes that colour string to onColorSelected. The dialog itself neither closes nor stores
 * anything, so the caller decides whether to dismiss and save. The current colour is marked with a
 * check by a case-insensitive match.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrelin.plus.data.Badge
import com.lanrelin.plus.data.FeatureGate

/** Picks the badge colour among the ones the server allows (FeatureGate.allowedBadgeColors). */
@Composable
fun VerificationBadgeColorDialog(
    currentColor: String?,
    onColorSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Collected with the lifecycle, so the list redraws while the dialog is open whenever the
    // allowed colours change; an empty list leaves only the title and the close button.
    val colors by FeatureGate.allowedBadgeColors.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Color de insígnia") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                colors.forEach { color ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onColorSelected(color) }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The colour string serves as both the badge's name and its colour, so
                        // each row previews the badge built from that one value.
                        BadgeIcon(Badge(name = color, color = color))
                        // The match ignores case: a current colour of "GOLD" marks the row "gold
                        // ✓", and a null current colour marks no row.
                        Text(if (color.equals(currentColor, ignoreCase = true)) "$color ✓" else color, Modifier.padding(start = 12.dp))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }
    )
}
