/*
 * Removes an item from a folder and reports the result with a toast. After a successful removal it
 * reloads the folder's data. The scope, isLoading, folderDetail, itemsList and membersList
 * parameters are used only to pass on to refreshFolderData.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabFolderDetail
import com.lanrelin.plus.data.CollabItem
import com.lanrelin.plus.data.CollabMember
import com.lanrelin.plus.data.CollabRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeItemAndRefresh(
    repository: CollabRepository,
    folderId: Int,
    item: CollabItem,
    context: Context,
    itemToRemove: MutableState<CollabItem?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    folderDetail: MutableState<CollabFolderDetail?>,
    itemsList: MutableState<List<CollabItem>>,
    membersList: MutableState<List<CollabMember>>,
) {
    // The TMDB id is sent as a string. On failure a message is shown, and itemToRemove is
    // cleared.
    repository.removeItem(folderId, item.tmdbId.toString(), item.mediaType).onSuccess {
        Toast.makeText(context, "Item removed", Toast.LENGTH_SHORT).show()
        // itemToRemove is cleared on both paths, so the selection never outlives a removal
        // attempt.
        itemToRemove.value = null
        // Only a successful removal triggers the refresh, which gets the same state holders the
        // screen reads.
        refreshFolderData(
            scope = scope,
            repository = repository,
            folderId = folderId,
            isLoading = isLoading,
            folderDetail = folderDetail,
            itemsList = itemsList,
            context = context,
            membersList = membersList,
        )
    }.onFailure {
        // Unlike the other handlers, this failure toast ignores the error's message.
        Toast.makeText(context, "Failed to remove item", Toast.LENGTH_SHORT).show()
        itemToRemove.value = null
    }
}
