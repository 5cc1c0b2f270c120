/*
 * Shows the user's collaboration folders and pending invitations, and offers two actions: starting
 * a new collaboration and sharing the watchlist. CollabScreen owns the state: the folder list, the
 * invite list, a loading flag and two dialog flags. It fills the lists through CollabRepository
 * once, when it enters composition. It passes the same state holders to the invite items and to
 * the create and share actions. Both actions use UserSearchCollabDialog, which reads a folder name
 * and a username and looks up matching users through ApiClient as the user types.
 */
package com.lanrelin.plus.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.CollabRepository
import com.lanrelin.plus.data.LanguageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CollabScreen(
    onBack: () -> Unit,
    onOpenFolder: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is captured so that Toasts can be shown from coroutines. The scope is tied to
    // this composable, so its coroutines are cancelled when the screen leaves composition. The
    // repository is remembered, so recompositions reuse a single instance.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val collabRepo = remember { CollabRepository() }

    val collabFolders = remember { mutableStateOf<List<com.lanrelin.plus.data.CollabFolder>>(emptyList()) }
    val pendingInvites = remember { mutableStateOf<List<com.lanrelin.plus.data.CollabInvite>>(emptyList()) }
    // The loading flag starts as true so that the spinner shows before the first load finishes,
    // rather than the empty-list message.
    val isLoading = remember { mutableStateOf(true) }

    val showNewCollabDialog = remember { mutableStateOf(false) }

    // Loads folders and invites in one call and stores the two halves of the returned pair. On
    // failure it shows a Toast and leaves both lists as they were. The loading flag is cleared
    // after either outcome, because onSuccess and onFailure both return the Result and let
    // execution continue.
    fun refreshData() {
        scope.launch {
            isLoading.value = true
            collabRepo.getFoldersAndInvites()
                .onSuccess { pair ->
                    collabFolders.value = pair.first
                    pendingInvites.value = pair.second
                }
                .onFailure {
                    // Falls back to a fixed message when the exception carries no message.
                    Toast.makeText(context, it.message ?: "Failed to load collaborations", Toast.LENGTH_SHORT).show()
                }
            isLoading.value = false
        }
    }

    // With Unit as the key, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refreshData() }

    val showShareWatchlistDialog = remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        // The Scaffold sits inside a Box so that the dialogs declared after it are drawn above the
        // screen.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(LanguageManager.tr("Collaborations"), color = Color.White, fontWeight = FontWeight.Bold)
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background
                    )
                )
            }
        ) { padding ->
            if (isLoading.value && collabFolders.value.isEmpty() && pendingInvites.value.isEmpty()) {
                // The full-screen spinner appears only while loading with both lists empty. On the
                // first load, loading is true and both lists are empty, so the spinner shows. A
                // later reload with data already present keeps the list visible.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The header row gives each button weight 1f, so the two buttons split the
                    // width equally.
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Button(
                                onClick = { showNewCollabDialog.value = true },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(46.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.primary
                                ),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text(LanguageManager.tr("New Collaboration"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            OutlinedButton(
                                onClick = { showShareWatchlistDialog.value = true },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(46.dp),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text(LanguageManager.tr("Share Watchlist"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // The invitations heading and its items are added only when at least one
                    // invite exists.
                    if (pendingInvites.value.isNotEmpty()) {
                        item {
                            Text(
                                text = LanguageManager.tr("Pending Invitations") + " (${pendingInvites.value.size})",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Lazy list keys must be unique. The "invite_" prefix keeps these keys
                        // apart from other keys in this column. Two invites with the same id would
                        // still produce a duplicate key. Each item receives this screen's own
                        // scope and state holders, so it works on the same state the screen reads.
                        items(pendingInvites.value, key = { "invite_${it.id}" }) { invite ->
                            PendingInviteItem(
                                invite = invite,
                                scope = scope,
                                collabRepo = collabRepo,
                                context = context,
                                isLoading = isLoading,
                                collabFolders = collabFolders,
                                pendingInvites = pendingInvites
                            )
                        }
                    }

                    // This heading is always shown and prints the count, so it reads "(0)" when
                    // there are no folders.
                    item {
                        Text(
                            text = LanguageManager.tr("My Collaboration Folders") + " (${collabFolders.value.size})",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    if (collabFolders.value.isEmpty()) {
                        item {
                            Text(LanguageManager.tr("No collaboration folders yet"), color = Color.Gray, fontSize = 13.sp)
                        }
                    } else {
                        // The folders are laid out in a horizontal LazyRow nested inside a single
                        // item of the vertical list. Their "folder_" keys live in the row's own
                        // key space.
                        item {
                            LazyRow(
                                contentPadding = PaddingValues(vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                items(
                                    collabFolders.value,
                                    key = { "folder_${it.id}" }
                                ) { folder ->
                                    FolderItem(
                                        folder = folder,
                                        onOpenFolder = onOpenFolder
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The dialog is declared outside the Scaffold but inside the Box, so it overlays the whole
        // screen. It stays open until the flag is reset, either by onDismiss here or by the
        // action, which receives the flag.
        if (showNewCollabDialog.value) {
            UserSearchCollabDialog(
                title = "New Collaboration",
                confirmText = "Create & Invite",
                defaultFolderName = "Collabo1",
                onDismiss = { showNewCollabDialog.value = false },
                onConfirm = { folderName, username ->
                    scope.launch {
                        // Runs in the screen's scope. The action receives the folder name and
                        // username in the dialog's order, together with the dialog flag and both
                        // lists.
                        CreateCollabFolderAction(collabRepo, folderName, username, context, showNewCollabDialog, scope, collabFolders, pendingInvites).perform()
                    }
                }
            )
        }

        // Unlike the creation dialog, this one starts with an empty folder name. It passes
        // showFolderNameField as true, which matches the default.
        if (showShareWatchlistDialog.value) {
            UserSearchCollabDialog(
                title = "Share Watchlist",
                confirmText = "Share",
                defaultFolderName = "",
                showFolderNameField = true,
                onDismiss = { showShareWatchlistDialog.value = false },
                onConfirm = { folderName, username ->
                    scope.launch {
                        // The argument order here is (username, folderName), the reverse of the
                        // dialog's onConfirm.
                        ShareWatchlistAction(collabRepo, username, folderName, context, showShareWatchlistDialog, scope, collabFolders, pendingInvites).perform()
                    }
                }
            )
        }
    }
}

/**
 * A dialog with an optional folder-name field and a username field, which suggests matching users
 * as the user types. Confirm trims the username and strips one leading "@". A blank username is
 * ignored and onConfirm is not called. The dialog never closes itself on confirm; closing it is
 * left to the caller's state.
 */
@Composable
fun UserSearchCollabDialog(
    title: String,
    confirmText: String,
    defaultFolderName: String = "",
    showFolderNameField: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit
) {
    // remember uses defaultFolderName only on the first composition. A later change to the
    // argument does not reset the field.
    val folderNameInput = remember { mutableStateOf(defaultFolderName) }
    val usernameInput = remember { mutableStateOf("") }
    val userSuggestions = remember { mutableStateOf<List<com.lanrelin.plus.data.UserSuggestion>>(emptyList()) }
    val isSearchingUsers = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Debounced user search as the username input changes
    LaunchedEffect(usernameInput.value) {
        // For example, " @ab " becomes "ab", which is 2 characters, so a search runs. "@a" becomes
        // "a", which clears the suggestions. removePrefix strips only one "@".
        val query = usernameInput.value.trim().removePrefix("@")
        if (query.length < 2) { userSuggestions.value = emptyList(); return@LaunchedEffect }
        // Because the effect is keyed on the input, each keystroke cancels the previous coroutine.
        // Only input left unchanged for 300 ms reaches the request.
        delay(300L)
        isSearchingUsers.value = true
        // The try is an expression. A null response, a missing "users" array, or any exception,
        // including malformed JSON, yields an empty suggestion list.
        userSuggestions.value = try {
            val raw = ApiClient.searchUsers(query)
            if (raw != null) {
                val users = mutableListOf<com.lanrelin.plus.data.UserSuggestion>()
                val arr = org.json.JSONObject(raw).optJSONArray("users")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws if an element is not an object. The catch below
                        // then turns the whole result into an empty list, discarding even the
                        // users already parsed.
                        val u = arr.getJSONObject(i)
                        // optInt gives 0 for a missing id. A missing, null or blank display_name or
                        // avatar_url becomes null rather than an empty string.
                        users.add(com.lanrelin.plus.data.UserSuggestion(
                            id = u.optInt("id"),
                            username = u.optString("username"),
                            displayName = if (u.isNull("display_name")) null else u.optString("display_name").takeIf { it.isNotBlank() },
                            avatarUrl = if (u.isNull("avatar_url")) null else u.optString("avatar_url").takeIf { it.isNotBlank() }
                        ))
                    }
                }
                users
            } else emptyList()
        } catch (_: Exception) { emptyList() }
        // The progress bar is hidden again only after a result, or an empty fallback, has been
        // stored.
        isSearchingUsers.value = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val u = usernameInput.value.trim().removePrefix("@")
                if (u.isNotBlank()) onConfirm(folderNameInput.value, u)
            }) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(title, color = Color.White) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // When the field is hidden, onConfirm still receives folderNameInput, which keeps
                // defaultFolderName.
                if (showFolderNameField) {
                    OutlinedTextField(
                        value = folderNameInput.value,
                        onValueChange = { folderNameInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Folder name") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
                    )
                    Spacer(Modifier.height(10.dp))
                }
                OutlinedTextField(
                    value = usernameInput.value,
                    onValueChange = { usernameInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Username") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
                )
                // A thin bar under the username field marks a search in progress without shifting
                // the suggestions much.
                if (isSearchingUsers.value) {
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                if (userSuggestions.value.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Suggestions:", color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    // The height cap of 140 dp keeps a long suggestion list scrolling inside the
                    // dialog instead of stretching it.
                    LazyColumn(modifier = Modifier.heightIn(max = 140.dp)) {
                        // Each suggestion receives the username and suggestion state holders, so a
                        // selection can update the same input that drives the search effect.
                        items(userSuggestions.value) { user ->
                            SuggestionItem(user = user, usernameInput = usernameInput, userSuggestions = userSuggestions)
                        }
                    }
                }
            }
        },
        containerColor = Color(0xFF161622)
    )
}
