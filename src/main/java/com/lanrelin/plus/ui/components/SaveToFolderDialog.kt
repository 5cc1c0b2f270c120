/*
 * A Compose dialog that lets the user pick one folder for a media item and optionally store it as
 * the default. The folder list and the two pieces of UI state (chosen folder and checkbox) are
 * created once when the dialog enters composition. Tapping Save writes the default to
 * UserDataStore only if the box is checked, then calls saveSettings, then passes the chosen name
 * to onFolderSelected. Closing without saving goes through onDismiss.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.data.UserDataStore

@Composable
fun SaveToFolderDialog(
    mediaTitle: String,
    onFolderSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Built once with no remember keys, so changes to customFolders while the dialog is open are
    // not shown. distinct keeps the first copy, so "Main Watchlist" stays at the top. For example,
    // custom folders ["Anime", "Main Watchlist", "Anime"] give ["Main Watchlist", "Anime"].
    val folders = remember {
        val list = mutableListOf("Main Watchlist")
        list.addAll(UserDataStore.customFolders)
        list.distinct()
    }
    // Starts on the stored default, or "Main Watchlist" when none is set. If the stored name is
    // not in folders, no radio button shows as selected, but Save still returns that name.
    var selectedFolder by remember { mutableStateOf(UserDataStore.defaultFolder ?: "Main Watchlist") }
    // Unchecked each time the dialog opens, so a stored default is only replaced by an explicit
    // choice.
    var setAsDefault by remember { mutableStateOf(false) }

    // Read once during composition so the button, radio and checkbox lambdas all use the same
    // colour.
    val primaryColor = MaterialTheme.colorScheme.primary

    LanreLinDialogModal(
        title = "Save to Folder",
        onDismiss = onDismiss,
        dismissible = true,
        confirmButton = {
            Button(
                onClick = {
                    if (setAsDefault) {
                        // The default is assigned before saveSettings is called. saveSettings runs
                        // whether or not the box is checked.
                        UserDataStore.defaultFolder = selectedFolder
                    }
                    UserDataStore.saveSettings()
                    onFolderSelected(selectedFolder)
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
            ) {
                Text(text = "Save", fontWeight = FontWeight.Bold)
            }
        },
        content = {
            Text(
                text = "Select destination folder for \"$mediaTitle\":",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(modifier = Modifier.height(8.dp))

            folders.forEach { folder ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedFolder = folder }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The radio button and the row's clickable set the same state, so tapping the
                    // label selects the folder too.
                    RadioButton(
                        selected = (selectedFolder == folder),
                        onClick = { selectedFolder = folder },
                        colors = RadioButtonDefaults.colors(selectedColor = primaryColor)
                    )
                    Text(
                        text = folder,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Save as default selection checkbox
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { setAsDefault = !setAsDefault }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The row toggles by negation and the checkbox sets the value it reports, so both
                // paths keep setAsDefault consistent.
                Checkbox(
                    checked = setAsDefault,
                    onCheckedChange = { setAsDefault = it },
                    colors = CheckboxDefaults.colors(checkedColor = primaryColor)
                )
                Text(
                    text = "Always save to this folder without asking",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp
                )
            }
        }
    )
}
