package com.lanrelin.plus.ui.components

import android.content.Context
import android.widget.Toast
import com.lanrelin.plus.data.CollabFolder
import com.lanrelin.plus.data.CollabRepository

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
        // Dismissed only on success; on failure the caller stays open and the toast shows the
        // error message or a fallback.
        onDismiss()
    } else {
        Toast.makeText(context, addResult.exceptionOrNull()?.message ?: "Failed to add", Toast.LENGTH_SHORT).show()
    }
}
