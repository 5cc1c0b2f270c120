/*
 * Shows a dialog that lists the user's collaborative folders, loaded once from the repository when
 * the dialog opens. Tapping a folder adds the title to that folder in a coroutine. Typing a name
 * and confirming runs createFolderAndAddItem instead, and isCreatingFolder disables the confirm
 * button until that call ends. A successful add closes the dialog through onDismiss, while a
 * failed one shows a toast and leaves it open.
 */
package com.lanrelin.plus.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lanrelin.plus.data.CollabFolder
import com.lanrelin.plus.data.CollabRepository
import kotlinx.coroutines.launch

/**
 * Adds the item to an existing folder. On success it shows a toast naming the folder and closes
 * the dialog. On failure it shows the error message, or a generic one, and keeps the dialog open
 * so another folder can be picked.
 */
private suspend fun addItemToFolder(
    collabRepo: CollabRepository,
    folder: CollabFolder,
    mediaId: String,
    mediaType: String,
    context: Context,
    onDismiss: () -> Unit
) {
    val addResult = collabRepo.addItem(folder.id, mediaId, mediaType)
    if (addResult.isSuccess) {
        Toast.makeText(context, "Added to ${folder.name}", Toast.LENGTH_SHORT).show()
        onDismiss()
    } else {
        Toast.makeText(context, addResult.exceptionOrNull()?.message ?: "Failed to add", Toast.LENGTH_SHORT).show()
    }
}

/** Saves a title to one of the user's collaborative folders, or to a new one made for it. */
@Composable
fun AddToCollabFolderDialog(mediaTitle: String, mediaId: String, mediaType: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository across recompositions rather than building a new one each
    // time.
    val collabRepo = remember { CollabRepository() }
    val folders = remember { mutableStateOf<List<CollabFolder>>(emptyList()) }
    val newName = remember { mutableStateOf("") }
    val isCreatingFolder = remember { mutableStateOf(false) }
    // The Unit key runs this once each time the dialog enters composition, and only the first
    // element of the pair is used. If loading fails, the list stays empty and only the new-folder
    // field is shown.
    LaunchedEffect(Unit) { collabRepo.getFoldersAndInvites().onSuccess { folders.value = it.first } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add \"$mediaTitle\" to a shared folder") },
        text = {
            Column {
                // Each folder button launches a coroutine in the dialog's scope, which is
                // cancelled if the dialog leaves composition.
                folders.value.forEach { folder ->
                    TextButton(onClick = {
                        scope.launch { addItemToFolder(collabRepo, folder, mediaId, mediaType, context, onDismiss) }
                    }) { Text(folder.name) }
                }
                OutlinedTextField(newName.value, { newName.value = it }, label = { Text("New folder name") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(enabled = !isCreatingFolder.value, onClick = {
                val name = newName.value.trim()
                if (name.isNotEmpty()) {
                    // Set before launching so the button is disabled on the next recomposition;
                    // createFolderAndAddItem clears it on both outcomes. Blank or whitespace-only
                    // names do nothing.
                    isCreatingFolder.value = true
                    scope.launch { createFolderAndAddItem(collabRepo, name, mediaId, mediaType, context, onDismiss, isCreatingFolder) }
                }
            }) { Text("Create & Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
