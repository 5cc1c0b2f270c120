/*
 * Removes a member from a folder by userId and reports the result with a toast. Only success
 * refreshes the folder's data, using the caller's shared state holders.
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

internal suspend fun removeMemberAndRefresh(
    repository: CollabRepository,
    folderId: Int,
    member: CollabMember,
    context: Context,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    folderDetail: MutableState<CollabFolderDetail?>,
    itemsList: MutableState<List<CollabItem>>,
    membersList: MutableState<List<CollabMember>>,
) {
    repository.removeMember(folderId, member.userId).fold(
        onSuccess = {
            Toast.makeText(context, "Member removed", Toast.LENGTH_SHORT).show()
            refreshFolderData(scope, repository, folderId, isLoading, folderDetail, itemsList, context, membersList)
        },
        onFailure = {
            Toast.makeText(context, it.message ?: "Failed", Toast.LENGTH_SHORT).show()
        },
    )
}
