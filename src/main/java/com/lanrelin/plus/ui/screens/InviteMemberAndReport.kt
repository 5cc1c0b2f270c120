/*
 * Asks the repository to invite a username to a folder and reports the result with a short toast.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabRepository

internal suspend fun inviteMemberAndReport(
    repository: CollabRepository,
    folderId: Int,
    username: String,
    context: Context,
    showInviteDialog: MutableState<Boolean>,
) {
    // Success closes the invite dialog by clearing its flag, while failure leaves it open and
    // shows the error's message, or a fallback if there is none.
    repository.invite(folderId, username).fold(
        onSuccess = {
            Toast.makeText(context, "Invitation sent to @$username", Toast.LENGTH_SHORT).show()
            showInviteDialog.value = false
        },
        onFailure = {
            Toast.makeText(context, it.message ?: "Failed to invite", Toast.LENGTH_SHORT).show()
        },
    )
}
