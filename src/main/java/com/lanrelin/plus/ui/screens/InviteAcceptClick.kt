/*
 * Accepts one pending collaboration invite when invoked as a plain click callback. The repository
 * call runs in a coroutine launched on the given scope, so a null scope makes invoking do nothing.
 * A successful, non-null answer shows a confirmation and hands the same scope and both list states
 * to refreshCollabData.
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

internal class InviteAcceptClick(
    private val scope: CoroutineScope?,
    private val collabRepo: CollabRepository,
    private val invite: CollabInvite,
    private val context: Context,
    private val collabFolders: MutableState<List<CollabFolder>>,
    private val pendingInvites: MutableState<List<CollabInvite>>
) : () -> Unit {
    override fun invoke() {
        scope?.launch {
            val acceptResult = collabRepo.respondToInvite(invite.id, "accept")
            // getOrThrow only runs on success, so a failed result turns into null without
            // throwing.
            val accept = if (acceptResult.isSuccess) acceptResult.getOrThrow() else null
            // On failure a message is shown; on a null result nothing is shown. The lists are not refreshed in either case.
            if (accept != null) {
                Toast.makeText(context, "Invitation accepted", Toast.LENGTH_SHORT).show()
                refreshCollabData(scope, collabRepo, collabFolders, pendingInvites)
            } else if (acceptResult.isFailure) {
                Toast.makeText(context, "Could not accept invitation", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
