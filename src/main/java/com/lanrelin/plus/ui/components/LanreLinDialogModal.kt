/*
 * Wraps a Material AlertDialog so that one flag, dismissible, decides whether a back press, a tap
 * outside and the dismiss request can close it.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

// The app's dialog frame: a title, the caller's content in a column and its confirm button.
@Composable
fun LanreLinDialogModal(
    title: String,
    onDismiss: () -> Unit,
    dismissible: Boolean,
    confirmButton: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // With dismissible false, all three paths are ignored, so only the caller's confirmButton can
    // end the dialog, and onDismiss is never called from here.
    AlertDialog(
        onDismissRequest = { if (dismissible) onDismiss() },
        confirmButton = confirmButton,
        title = { Text(title) },
        text = { Column(content = content) },
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible)
    )
}
