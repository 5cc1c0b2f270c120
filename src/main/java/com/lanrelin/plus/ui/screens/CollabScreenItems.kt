/*
 * Compose items for the collaboration screens: an invite card, a folder card and a username
 * suggestion row. Each one draws from a single model object. The invite card builds click-handler
 * objects and passes them the shared folder and invite lists. The folder card reports taps through
 * a callback. The suggestion row writes the caller's field and list state directly.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.data.CollabFolder
import com.lanrelin.plus.data.CollabInvite
import com.lanrelin.plus.data.CollabRepository
import com.lanrelin.plus.data.UserSuggestion
import kotlinx.coroutines.CoroutineScope

// One pending invitation: who asked, to which folder, and the three answers.
@Composable
internal fun PendingInviteItem(
    invite: CollabInvite,
    scope: CoroutineScope,
    collabRepo: CollabRepository,
    context: Context,
    isLoading: MutableState<Boolean>,
    collabFolders: MutableState<List<CollabFolder>>,
    pendingInvites: MutableState<List<CollabInvite>>
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(invite.folderName, color = Color.White, fontSize = 15.sp)
            Text("From @${invite.fromUsername}", color = Color.Gray, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The three handler objects are built again on every recomposition from the invite
                // and the shared lists. Decline is the only one not given the context.
                TextButton(onClick = InviteAcceptClick(scope, collabRepo, invite, context, collabFolders, pendingInvites), content = LibraryScreenLambdas.acceptInviteLabel)
                TextButton(onClick = DeclineInviteClick(scope, collabRepo, invite, collabFolders, pendingInvites), content = LibraryScreenLambdas.declineInviteLabel)
                TextButton(onClick = BlockInviteClick(scope, collabRepo, invite, context, collabFolders, pendingInvites), content = LibraryScreenLambdas.blockInviteLabel)
            }
        }
    }
}

// One folder of the row: its name, owner and counts; a tap opens it.
@Composable
internal fun FolderItem(folder: CollabFolder, onOpenFolder: (Int) -> Unit) {
    // The fixed 160dp width suits a horizontal row. A tap passes only folder.id to the caller.
    Card(Modifier.width(160.dp).clickable { onOpenFolder(folder.id) }) {
        Column(Modifier.padding(12.dp)) {
            Text(folder.name, color = Color.White, fontSize = 15.sp)
            Text("@${folder.ownerUsername}", color = Color.Gray, fontSize = 12.sp)
            // Both counts come from the folder summary as given, separated by a middle dot.
            Text("${folder.itemCount} items · ${folder.memberCount} members", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        }
    }
}

// A suggested user: a tap puts the username in the field and clears the list.
@Composable
internal fun SuggestionItem(
    user: UserSuggestion,
    usernameInput: MutableState<String>,
    userSuggestions: MutableState<List<UserSuggestion>>
) {
    Column(
        Modifier.fillMaxWidth().clickable {
            // Clearing the suggestions right after filling the field removes this list, including
            // this row, on the next recomposition.
            usernameInput.value = user.username
            userSuggestions.value = emptyList()
        }.padding(vertical = 6.dp)
    ) {
        // Falls back to the username when displayName is null. The second line always shows the
        // username with its @.
        Text(user.displayName ?: user.username, color = Color.White, fontSize = 14.sp)
        Text("@${user.username}", color = Color.Gray, fontSize = 12.sp)
    }
}
