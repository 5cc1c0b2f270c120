/*
 * Leaves a folder through the repository and reports the result with a toast. An owner can pass a
 * chosen next owner. On success it closes the leave dialog and then navigates back through onBack.
 * On failure both stay as they were.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabRepository

internal suspend fun leaveFolderAndReport(
    repository: CollabRepository,
    folderId: Int,
    isOwner: Boolean,
    selectedTransferUser: MutableState<Int?>,
    context: Context,
    onBack: () -> Unit,
    showLeaveDialog: MutableState<Boolean>,
) {
    // Only an owner hands the folder over to another member when leaving
    val nextOwnerId = if (isOwner) selectedTransferUser.value else null
    // The success value is an action string, so "folder_deleted" gives "Folder deleted" and any
    // unrecognised value falls back to "Left folder".
    repository.leaveFolder(folderId, nextOwnerId).fold(
        onSuccess = { action ->
            val message = when (action) {
                "folder_deleted" -> "Folder deleted"
                "left_transferred_ownership" -> "Ownership transferred and left folder"
                else -> "Left folder"
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            showLeaveDialog.value = false
            onBack()
        },
        onFailure = {
            Toast.makeText(context, it.message ?: "Failed to leave", Toast.LENGTH_SHORT).show()
        },
    )
}
