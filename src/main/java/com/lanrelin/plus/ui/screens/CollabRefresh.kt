/*
 * Loads collaboration data from CollabRepository into Compose MutableState holders, using a
 * coroutine scope that the caller supplies, so that screens recompose when the values change.
 * refreshCollabData fills the folder list and the invite list from one call. refreshFolderData
 * fills one folder's detail, items and members from two calls made one after the other, and sets a
 * loading flag around both.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabFolder
import com.lanrelin.plus.data.CollabFolderDetail
import com.lanrelin.plus.data.CollabInvite
import com.lanrelin.plus.data.CollabItem
import com.lanrelin.plus.data.CollabMember
import com.lanrelin.plus.data.CollabRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reloads the folder list and pending invitations; a failed load keeps what was shown.
internal fun refreshCollabData(
    scope: CoroutineScope,
    repository: CollabRepository,
    collabFolders: MutableState<List<CollabFolder>>,
    pendingInvites: MutableState<List<CollabInvite>>
) {
    scope.launch {
        // Both lists are replaced from the same result, so the folders and the invites shown
        // always come from one load.
        repository.getFoldersAndInvites().onSuccess { (folders, invites) ->
            collabFolders.value = folders
            pendingInvites.value = invites
        }
    }
}

// Reloads one folder: its header and items, then its members.
internal fun refreshFolderData(
    scope: CoroutineScope,
    repository: CollabRepository,
    folderId: Int,
    isLoading: MutableState<Boolean>,
    folderDetail: MutableState<CollabFolderDetail?>,
    itemsList: MutableState<List<CollabItem>>,
    context: Context,
    membersList: MutableState<List<CollabMember>>
) {
    scope.launch {
        // The flag is set before the first request and cleared only after the members call
        // returns, so it covers both loads.
        isLoading.value = true
        repository.getFolderItems(folderId)
            .onSuccess { (folder, items) ->
                folderDetail.value = folder
                itemsList.value = items
            }
            .onFailure { Toast.makeText(context, it.message ?: "Failed to load folder", Toast.LENGTH_SHORT).show() }
        // This runs after the items call whether that call succeeded or failed. Each failure shows
        // its own toast and leaves its part of the state unchanged.
        repository.getMembers(folderId)
            .onSuccess { membersList.value = it.second }
            .onFailure { Toast.makeText(context, it.message ?: "Failed to load members", Toast.LENGTH_SHORT).show() }
        isLoading.value = false
    }
}
