/*
 * Asks the repository to share a watchlist with the given username, optionally under a folder
 * name, and reports the result with a toast. On success the dialog flag is cleared and
 * refreshCollabData receives the scope and both list states. On failure the exception message, or
 * "Failed", is shown and the dialog stays open.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabFolder
import com.lanrelin.plus.data.CollabInvite
import com.lanrelin.plus.data.CollabRepository
import kotlinx.coroutines.CoroutineScope

internal class ShareWatchlistAction(
    private val collabRepo: CollabRepository,
    private val username: String,
    private val folderName: String,
    private val context: Context,
    private val showShareWatchlistDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val collabFolders: MutableState<List<CollabFolder>>,
    private val pendingInvites: MutableState<List<CollabInvite>>
) {

    suspend fun perform() {
        // A blank or whitespace-only folder name is sent as null, so "  " becomes null while
        // "Films" is passed unchanged.
        val inviteResult = collabRepo.shareWatchlist(username, folderName.ifBlank { null })
        val invite = if (inviteResult.isSuccess) inviteResult.getOrThrow() else null
        if (invite != null) {
            Toast.makeText(context, "Watchlist shared successfully!", Toast.LENGTH_SHORT).show()
            showShareWatchlistDialog.value = false
            refreshCollabData(scope, collabRepo, collabFolders, pendingInvites)
        } else {
            val error = inviteResult.exceptionOrNull()?.message ?: "Failed"
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }
    }
}
