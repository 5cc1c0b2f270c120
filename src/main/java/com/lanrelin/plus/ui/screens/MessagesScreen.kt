/*
 * Shows the signed-in user's messages from a MessagesViewModel, collecting its state and error
 * flows into Compose state. A header row offers mark-all-read while anything is unread. Each list
 * row is built by MessageItemContent, which gets the message list, the view model and the context.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrelin.plus.ui.profile.MessageItemContent
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.MessagesViewModel

/** The admins' messages: tap one to mark it read; its link opens outside the app. */
@Composable
fun MessagesScreen(viewModel: MainViewModel, uiState: MainUiState) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the same view
    // model and its flows survive recomposition.
    val vm: MessagesViewModel = viewModel()
    val state by vm.state.collectAsState()
    val error by vm.error.collectAsState()
    val context = LocalContext.current
    val items: List<Any?> = state.messages
    // The builder is called once per row as content(this, index) inside the LazyColumn, so it must
    // index the same list whose size sizes that column.
    val content = MessageItemContent(items, vm, context)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Messages", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            // The button is hidden at zero unread, and its label carries the count: 3 unread gives
            // "Mark all read (3)".
            if (state.unreadCount > 0) TextButton(onClick = { vm.markAllRead() }) { Text("Mark all read (${state.unreadCount})") }
        }
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The error text appears only when the list is empty; once messages are present, a
                // later error is not drawn.
                Text(error ?: "No messages", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) { items(items.size) { index -> content(this, index) } }
        }
    }
}
