/*
 * Creates a collaboration folder, then invites one user into it, and reports each outcome with a
 * short toast. The invite is only attempted after the folder call yields an id. If that call
 * fails, its error message (or "Failed") is shown and the dialog stays open. Once the folder
 * exists, the dialog flag is cleared and refreshCollabData receives the scope and both list
 * states, whether or not the invite succeeded.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabFolder
import com.lanrelin.plus.data.CollabInvite
import com.lanrelin.plus.data.CollabRepository
import kotlinx.coroutines.CoroutineScope

internal class CreateCollabFolderAction(
    private val collabRepo: CollabRepository,
    private val folderName: String,
    private val username: String,
    private val context: Context,
    private val showNewCollabDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val collabFolders: MutableState<List<CollabFolder>>,
    private val pendingInvites: MutableState<List<CollabInvite>>
) {

    suspend fun perform() {
        val folderResult = collabRepo.createFolder(folderName)
        // getOrThrow is only reached on success, so it cannot throw here; a failed result becomes
        // null.
        val folderId = if (folderResult.isSuccess) folderResult.getOrThrow() else null
        if (folderId != null) {
            // The outcome of the invite decides which message is shown
            val inviteResult = collabRepo.invite(folderId, username)
            val message = if (inviteResult.isSuccess) "Collaboration created & invite sent!"
                else "Collaboration created, but invite failed: " + (inviteResult.exceptionOrNull()?.message ?: "Failed")
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            showNewCollabDialog.value = false
            refreshCollabData(scope, collabRepo, collabFolders, pendingInvites)
        } else {
            val error = folderResult.exceptionOrNull()?.message ?: "Failed"
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }
    }
}
