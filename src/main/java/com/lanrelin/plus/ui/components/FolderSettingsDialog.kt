/*
 * Shows a dialog for choosing the default folder for saving list items and for deleting custom
 * folders, reading and writing both through UserDataStore. The radio choice lives only in local
 * state until Save copies it to UserDataStore.defaultFolder and calls saveSettings. Deleting a
 * folder writes to the store and saves at once, without waiting for Save. The label "Prompt every
 * time" stands for having no default folder: a null default opens on that entry, and that entry is
 * saved back as null.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrelin.plus.data.UserDataStore

@Composable
fun FolderSettingsDialog(onDismiss: () -> Unit) {
    // Remembered with the custom folder count as its key, so the list is rebuilt only when that
    // count changes, for example after a delete below. The two fixed entries always come first,
    // ahead of the custom folders in store order.
    val allFolders = remember(UserDataStore.customFolders.size) {
        listOf("Prompt every time", "Main Watchlist") + UserDataStore.customFolders
    }
    // Remembered without a key, so an unsaved pick survives recomposition. A null default opens on
    // "Prompt every time", and a stored default such as "Anime" opens on "Anime".
    var selectedDefault by remember { mutableStateOf(UserDataStore.defaultFolder ?: "Prompt every time") }
    val primaryColor = MaterialTheme.colorScheme.primary

    // The confirm button is the only path in this dialog that writes selectedDefault into
    // UserDataStore.defaultFolder.
    LanreLinDialogModal(
        title = "My List Folder Settings",
        onDismiss = onDismiss,
        true,
        confirmButton = {
            Button(
                onClick = {
                    // "Prompt every time" is stored as no default folder
                    UserDataStore.defaultFolder = if (selectedDefault == "Prompt every time") null else selectedDefault
                    UserDataStore.saveSettings()
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = primaryColor),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("Save Preference", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.5.sp)
            }
        }
    ) {
        Text("Default Save Folder:", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("Choose where items are saved when tapping 'My List' across the app.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
        Spacer(modifier = Modifier.height(8.dp))

        // Each row shows as selected when its label equals selectedDefault. Tapping either the row
        // or its radio button sets that label, so both targets behave the same.
        allFolders.forEach { folder ->
            val isSelected = if (folder == "Prompt every time") UserDataStore.defaultFolder == null else UserDataStore.defaultFolder == folder
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selectedDefault = folder }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                RadioButton(
                    selected = selectedDefault == folder,
                    onClick = { selectedDefault = folder },
                    colors = RadioButtonDefaults.colors(selectedColor = primaryColor)
                )
                Text(folder, color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
        Spacer(modifier = Modifier.height(8.dp))

        Text("Manage Custom Folders:", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The delete list shows only custom folders, so the two fixed entries can never be removed
        // here.
        if (UserDataStore.customFolders.isEmpty()) {
            Text("No custom folders created yet. Tap the + folder icon in Library to create one.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
        } else {
            UserDataStore.customFolders.forEach { folder ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(folder, color = Color.White, fontSize = 14.sp)
                    // The order matters. The folder is removed from the store, and a stored
                    // default naming it is cleared to null. The local pick also falls back to
                    // "Prompt every time", so a later Save cannot write the removed name back.
                    // Only then is the result saved. The removal changes the folder count, which
                    // rebuilds allFolders and drops the deleted entry from the radio list.
                    IconButton(
                        onClick = {
                            UserDataStore.customFolders.remove(folder)
                            if (UserDataStore.defaultFolder == folder) UserDataStore.defaultFolder = null
                            if (selectedDefault == folder) selectedDefault = "Prompt every time"
                            UserDataStore.saveSettings()
                        },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(Icons.Default.Clear, contentDescription = "Delete folder", tint = Color.Red)
                    }
                }
            }
        }
    }
}
