/*
 * Shows one list: released-reminder entries first, then UserDataStore's notifications, with Mark
 * all read and Clear all buttons. On entry, one effect reloads the store's notifications and
 * another fills the local releasedReminders list through syncReleasedReminders.
 * NotificationItemContent gets the merged list plus one callback per destination and draws each
 * row by index. Deletes go through UserDataStore.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.NotificationItem
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.shortDramaSourceOf
import kotlinx.coroutines.launch

/** The notifications inbox: UserDataStore.notifications, reloaded on entry. */
@Composable
fun NotificationsScreen(viewModel: MainViewModel, uiState: MainUiState) {
    val scope = rememberCoroutineScope()
    // A local list, rebuilt on each entry and not held in UserDataStore.
    val releasedReminders = remember { mutableStateListOf<NotificationItem>() }
    LaunchedEffect(Unit) { UserDataStore.loadNotifications() }
    // A separate LaunchedEffect runs in its own coroutine, so syncing reminders does not wait for
    // the notifications reload.
    LaunchedEffect(Unit) { syncReleasedReminders(releasedReminders) }
    // toList() copies both lists, so items stays fixed for this composition while the row builder
    // and the keys index into it.
    val items = releasedReminders.toList() + UserDataStore.notifications.toList()
    val content = NotificationItemContent(
        items = items,
        onNotificationClick = { id, type ->
            if (type == "short_drama") viewModel.navigateTo(Screen.ShortDramaDetail(shortDramaSourceOf(id), id))
            else viewModel.handleDeepLink(id, type, false, null)
        },
        onOpenModeration = { viewModel.navigateTo(Screen.Moderation) },
        scope = scope,
        onOpenMessages = { viewModel.openMessages() },
        onOpenLink = { viewModel.openWebView(it) },
        onOpenCollab = { viewModel.openCollab() },
        onOpenRewards = { viewModel.navigateTo(Screen.Rewards) },
        // UserDataStore drops them from the list at once: a reload soon after would come from ApiClient's GET cache.
        handleDeleteNotification = { id -> UserDataStore.hideOrDeleteNotification(id) }
    )
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Notifications", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            // Runs in the screen's scope, so it is cancelled if the screen leaves composition.
            TextButton(onClick = { scope.launch { markReadAndLoadNotifications() } }) { Text("Mark all read") }
            // Acts only on UserDataStore; the released reminders held on this screen remain in the
            // list.
            TextButton(onClick = { UserDataStore.clearAllNotifications() }) { Text("Clear all") }
        }
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No notifications yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by id, so ids must be distinct across reminders and
                // notifications, because LazyColumn requires unique keys.
                items(items.size, key = { items[it].id }) { index -> content(this, index) }
            }
        }
    }
}
