/*
 * Keeps a folder's detail, items and members in remembered states that refreshFolderData fills
 * from CollabRepository. Every change (permission, item or member removal, invite, leave) runs in
 * the screen's coroutine scope and then refreshes or reports through a helper. The role and
 * permission strings decide what is shown: "owner" unlocks the permission switch, member removal
 * and hand-over on leave, while "all_members" lets any member invite. Three dialogs are driven by
 * state: the item picked for removal, the invite flag and the leave flag.
 */
package com.lanrelin.plus.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.CollabFolderDetail
import com.lanrelin.plus.data.CollabItem
import com.lanrelin.plus.data.CollabMember
import com.lanrelin.plus.data.CollabRepository
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.launch

// One collaborative folder: its items (a tap opens the title) and members; invite, remove and leave.
@Composable
fun CollabFolderScreen(viewModel: MainViewModel, folderId: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository per screen instance, kept across recompositions.
    val repo = remember { CollabRepository() }
    // Starts true, which keeps the "No items" text hidden before the first load.
    val isLoading = remember { mutableStateOf(true) }
    val folderDetail = remember { mutableStateOf<CollabFolderDetail?>(null) }
    val itemsList = remember { mutableStateOf<List<CollabItem>>(emptyList()) }
    val membersList = remember { mutableStateOf<List<CollabMember>>(emptyList()) }
    val itemToRemove = remember { mutableStateOf<CollabItem?>(null) }
    val showInviteDialog = remember { mutableStateOf(false) }
    val showLeaveDialog = remember { mutableStateOf(false) }
    val selectedTransferUser = remember { mutableStateOf<Int?>(null) }
    val onText = MaterialTheme.colorScheme.onBackground
    // Local shorthand so that every action reloads through the same scope, repository and states.
    fun refresh() = refreshFolderData(scope, repo, folderId, isLoading, folderDetail, itemsList, context, membersList)
    // Loads on entry, and again if the folder id changes.
    LaunchedEffect(folderId) { refresh() }

    val folder = folderDetail.value
    // Until the detail loads, both flags are false: the null role is not "owner" and the null
    // permission is not "all_members", so Invite, the switch and member removal stay hidden.
    val isOwner = folder?.myRole == "owner"
    val canInvite = isOwner || folder?.invitePermission == "all_members"
    LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = onText) }
                // Title stays blank until the detail loads.
                Text(folder?.name ?: "", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, color = onText)
                if (canInvite) TextButton(onClick = { showInviteDialog.value = true }) { Text("Invite") }
                // Leave is offered to every member, the owner included.
                TextButton(onClick = { showLeaveDialog.value = true }) { Text("Leave") }
            }
            // The owner decides whether members may invite others too.
            if (isOwner) Row(Modifier.fillMaxWidth().toggleable(folder?.invitePermission == "all_members") { allMembers ->
                scope.launch {
                    // Turning the row on sends "all_members" and turning it off sends
                    // "owner_only"; on success the detail reloads, so the switch then shows the
                    // server's value, and a failure shows the error in a toast.
                    repo.setPermission(folderId, if (allMembers) "all_members" else "owner_only")
                        .onSuccess { refresh() }
                        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
                }
            }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Members can invite", Modifier.weight(1f), color = onText)
                // The switch has no handler of its own; the toggleable row above takes every tap.
                Switch(checked = folder?.invitePermission == "all_members", onCheckedChange = null)
            }
        }
        item { Text("Items (${itemsList.value.size})", style = MaterialTheme.typography.titleMedium, color = onText) }
        // Shown only after loading ends with no items, not during the first load.
        if (!isLoading.value && itemsList.value.isEmpty()) item { Text("No items in this folder yet.", color = onText) }
        // Item keys carry an "item_" prefix and member keys a "member_" prefix, so the two kinds
        // cannot clash in this one list. A tap converts the item through OpenItemAsMovie and opens
        // its details.
        items(itemsList.value, key = { "item_${it.id}" }) { item ->
            Row(Modifier.fillMaxWidth().clickable(onClick = OpenItemAsMovie(item) { viewModel.navigateTo(Screen.Details(it)) }).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Falls back to "#" plus the TMDB id when the title is missing, for example
                    // "#603".
                    Text(item.title ?: "#${item.tmdbId}", color = onText)
                    Text("Added by @${item.addedByUsername}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Remove only picks the item; the dialog below asks for confirmation.
                TextButton(onClick = { itemToRemove.value = item }) { Text("Remove") }
            }
        }
        item { Text("Members (${membersList.value.size})", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium, color = onText) }
        items(membersList.value, key = { "member_${it.userId}" }) { member ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${member.displayName ?: member.username} (${member.role})", Modifier.weight(1f), color = onText)
                // Owners see a remove button on every member except themselves.
                if (isOwner && !member.isMe) TextButton(onClick = {
                    scope.launch { removeMemberAndRefresh(repo, folderId, member, context, scope, isLoading, folderDetail, itemsList, membersList) }
                }) { Text("Remove member") }
            }
        }
    }

    // Confirm hands removeItemAndRefresh the item, the itemToRemove state and all the list states;
    // Cancel or an outside tap just clears the pick.
    itemToRemove.value?.let { item ->
        AlertDialog(
            onDismissRequest = { itemToRemove.value = null },
            title = { Text("Remove \"${item.title ?: item.tmdbId}\"?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { removeItemAndRefresh(repo, folderId, item, context, itemToRemove, scope, isLoading, folderDetail, itemsList, membersList) }
                }) { Text("Remove item") }
            },
            dismissButton = { TextButton(onClick = { itemToRemove.value = null }) { Text("Cancel") } }
        )
    }
    if (showInviteDialog.value) {
        // Only the username from the dialog is used; the folder-name field is hidden.
        UserSearchCollabDialog(
            title = "Invite to ${folder?.name ?: "folder"}",
            confirmText = "Send Invite",
            showFolderNameField = false,
            onDismiss = { showInviteDialog.value = false },
            onConfirm = { _, username -> scope.launch { inviteMemberAndReport(repo, folderId, username, context, showInviteDialog) } }
        )
    }
    if (showLeaveDialog.value) {
        // Hand-over candidates are all members other than the current user.
        val others = membersList.value.filter { !it.isMe }
        AlertDialog(
            onDismissRequest = { showLeaveDialog.value = false },
            title = { Text("Leave folder?") },
            text = {
                Column {
                    // Only an owner with other members sees the choice. selectedTransferUser
                    // starts null and goes as it stands, along with isOwner, to
                    // leaveFolderAndReport.
                    if (isOwner && others.isNotEmpty()) {
                        Text("Hand the folder to:")
                        others.forEach { m ->
                            Row(Modifier.clickable { selectedTransferUser.value = m.userId }, verticalAlignment = Alignment.CenterVertically) {
                                // The row and the radio button both select the same member, so
                                // either tap works.
                                RadioButton(selectedTransferUser.value == m.userId, { selectedTransferUser.value = m.userId })
                                Text(m.displayName ?: m.username)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { leaveFolderAndReport(repo, folderId, isOwner, selectedTransferUser, context, { viewModel.goBack() }, showLeaveDialog) }
                }) { Text("Leave") }
            },
            dismissButton = { TextButton(onClick = { showLeaveDialog.value = false }) { Text("Cancel") } }
        )
    }
}
