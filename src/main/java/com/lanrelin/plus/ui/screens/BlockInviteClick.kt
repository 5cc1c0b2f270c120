/*
 * Click handler that blocks the sender of a collaboration invite. It launches a coroutine on the
 * given scope and sends a "block" response for the invite id. Only when that succeeds does it show
 * a short toast and call refreshCollabData with the same scope and state holders. A null scope
 * makes the click do nothing.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabFolder
import com.lanrelin.plus.data.CollabInvite
import com.lanrelin.plus.data.CollabRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BlockInviteClick(
    private val scope: CoroutineScope?,
    private val repository: CollabRepository,
    private val invite: CollabInvite,
    private val context: Context,
    private val collabFolders: MutableState<List<CollabFolder>>,
    private val pendingInvites: MutableState<List<CollabInvite>>
) : () -> Unit {
    override fun invoke() {
        val coroutineScope = scope ?: return
        coroutineScope.launch {
            repository.respondToInvite(invite.id, "block").onSuccess {
                Toast.makeText(context, "User blocked", Toast.LENGTH_SHORT).show()
                refreshCollabData(coroutineScope, repository, collabFolders, pendingInvites)
            }
        }
    }
}
