/*
 * Creates a folder with the given name, adds the item to it and reports the outcome with a toast.
 */
package com.lanrelin.plus.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabRepository

internal suspend fun createFolderAndAddItem(
    collabRepo: CollabRepository,
    fName: String,
    mediaId: String,
    mediaType: String,
    context: Context,
    onDismiss: () -> Unit,
    isCreatingFolder: MutableState<Boolean>
) {
    val res = collabRepo.createFolder(fName)
    if (res.isSuccess) {
        // This cannot throw because isSuccess was just checked, and the value is the new folder's
        // id.
        val newFolderId = res.getOrThrow()
        collabRepo.addItem(newFolderId, mediaId, mediaType)
        Toast.makeText(context, "Created '${fName}' and added item", Toast.LENGTH_SHORT).show()
        isCreatingFolder.value = false
        onDismiss()
    } else {
        Toast.makeText(context, res.exceptionOrNull()?.message ?: "Failed", Toast.LENGTH_SHORT).show()
        // The flag is cleared on failure too, so the button works again and the typed name stays
        // for a retry.
        isCreatingFolder.value = false
    }
}
