/*
 * Shows the user's own activity in three tabs: comments they wrote, comments they liked, and
 * mentions of them, all read from a MessagesRepository kept for the screen's lifetime. loadData
 * launches one coroutine that runs loadMyComments, which receives the loading, comments and
 * mentions states, and then fetches likes. It runs once on entry and is passed to the edit and
 * delete actions so the lists reload after a change. Editing uses an inline panel driven by
 * editing and editText; deleting uses a confirm dialog driven by deleting; in both, null means
 * closed. Row taps go through onMediaClick, which picks a destination from the item's source.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.MessagesRepository
import com.lanrelin.plus.data.MyComment
import com.lanrelin.plus.data.MyLike
import com.lanrelin.plus.data.NotificationItem
import com.lanrelin.plus.ui.profile.MyCommentDeleteClick
import com.lanrelin.plus.ui.profile.MyCommentEditClick
import com.lanrelin.plus.ui.profile.MyCommentMediaClick
import com.lanrelin.plus.ui.profile.MyCommentMentionClick
import com.lanrelin.plus.ui.profile.deleteCommentAction
import com.lanrelin.plus.ui.profile.editCommentAction
import com.lanrelin.plus.ui.profile.loadMyComments
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.launch

/** My activity (myactivity.php): my comments (edit, delete), the comments I liked, and mentions of me. */
@Composable
fun MyCommentsScreen(viewModel: MainViewModel, uiState: MainUiState) {
    val scope = rememberCoroutineScope()
    // remember keeps one repository across recompositions; a new one is made when the screen
    // re-enters composition.
    val repo = remember { MessagesRepository() }
    val isLoading = remember { mutableStateOf(false) }
    val comments = remember { mutableStateOf<List<MyComment>>(emptyList()) }
    val mentions = remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    val likes = remember { mutableStateOf<List<MyLike>>(emptyList()) }
    // Tab index 0 means my comments, 1 liked, and any other value mentions; the empty check below
    // also indexes the lists by it.
    val tab = remember { mutableIntStateOf(0) }
    // A non-null value opens the edit panel for that comment; editText holds the draft being
    // typed.
    val editing = remember { mutableStateOf<MyComment?>(null) }
    val editText = remember { mutableStateOf("") }
    // A non-null value shows the delete confirmation for that comment.
    val deleting = remember { mutableStateOf<MyComment?>(null) }
    // Likes are fetched only after loadMyComments returns, in the same coroutine. A failed likes
    // call leaves the previous likes list as it was. Each call launches a new coroutine.
    val loadData = {
        scope.launch {
            loadMyComments(repo, isLoading, comments, mentions)
            repo.getMyLikes().onSuccess { likes.value = it }
        }
    }
    // Maps (source, id, type) to a screen. ("short_drama", "42", t) opens
    // ShortDramaDetail("dramabox", "42"), reelshort and dramabox keep their own source, and
    // live_tv opens the channel by id. Any other source goes to handleDeepLink with id and type.
    val onMediaClick: (String, String, String) -> Unit = { source, id, type ->
        when (source) {
            "reelshort", "dramabox", "short_drama" -> viewModel.navigateTo(Screen.ShortDramaDetail(if (source == "short_drama") "dramabox" else source, id))
            "live_tv" -> viewModel.navigateTo(Screen.LiveTVDetails(id))
            else -> viewModel.handleDeepLink(id, type, false, null)
        }
    }
    LaunchedEffect(Unit) { loadData() }

    Column(Modifier.fillMaxSize()) {
        Text("My activity", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
        TabRow(selectedTabIndex = tab.intValue) {
            listOf("My comments", "Liked", "Mentions").forEachIndexed { i, label ->
                Tab(selected = tab.intValue == i, onClick = { tab.intValue = i }, text = { Text(label) })
            }
        }
        // The edit panel sits between the tabs and the list, so it shows whichever tab is open.
        editing.value?.let { target ->
            Column(Modifier.padding(16.dp)) {
                Text("Edit comment", style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(value = editText.value, onValueChange = { editText.value = it }, modifier = Modifier.fillMaxWidth())
                Row {
                    // Save is disabled while the draft is blank. The trimmed text is sent, and
                    // editCommentAction also gets loadData and the editing state.
                    TextButton(onClick = { scope.launch { editCommentAction(target, editText.value.trim(), loadData, editing) } }, enabled = editText.value.isNotBlank()) { Text("Save") }
                    TextButton(onClick = { editing.value = null }) { Text("Cancel") }
                }
            }
        }
        // The loading line shows only while no comments are held, so a reload after an edit keeps
        // the old comments on screen without it.
        if (isLoading.value && comments.value.isEmpty()) Text("Loading\u2026", Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            when (tab.intValue) {
                0 -> items(comments.value.size) { i ->
                    val c = comments.value[i]
                    // The title falls back from media title to "Reply to @name" to media type and
                    // id. A reply to ann with no title reads "Reply to @ann"; otherwise something
                    // like "movie 123".
                    ActivityRow(c.mediaTitle ?: c.parentAuthorUsername?.let { "Reply to @$it" } ?: "${c.mediaType} ${c.mediaId}", c.commentText,
                        "${c.likeCount} likes \u00b7 ${c.replyCount} replies", MyCommentMediaClick(onMediaClick, c)) {
                        TextButton(onClick = MyCommentEditClick(c, editing, editText)) { Text("Edit") }
                        TextButton(onClick = MyCommentDeleteClick(c, deleting)) { Text("Delete") }
                    }
                }
                1 -> items(likes.value.size) { i ->
                    val l = likes.value[i]
                    // The author label falls back from username to display name to "user".
                    ActivityRow("@${l.authorUsername ?: l.authorDisplay ?: "user"}", l.commentText, "${l.likeCount} likes",
                        { onMediaClick(l.source, l.mediaId, l.mediaType) })
                }
                else -> items(mentions.value.size) { i ->
                    val m = mentions.value[i]
                    // created_at is shown as given, as the meta line.
                    ActivityRow("@${m.from_username ?: m.from_user_display_name}", m.comment_preview.orEmpty(), m.created_at, MyCommentMentionClick(m, onMediaClick))
                }
            }
            // Picks the open tab's list by index, in the same order as the tab labels. The
            // placeholder is added after any rows and only once loading has ended.
            if (!isLoading.value && listOf(comments.value, likes.value, mentions.value)[tab.intValue].isEmpty()) {
                item { Text("Nothing here yet", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }

    // Dismissing the dialog or pressing Cancel only clears deleting. Confirm hands the target,
    // loadData and the deleting state to deleteCommentAction.
    deleting.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete this comment?") },
            confirmButton = { TextButton(onClick = { scope.launch { deleteCommentAction(target, loadData, deleting) } }) { Text("Confirm delete") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } }
        )
    }
}

/**
 * One activity entry: a bold title, the text, and a meta line that shares its row with the
 * optional action buttons. The whole column is clickable, so a tap outside the buttons calls
 * onClick.
 */
@Composable
private fun ActivityRow(title: String, text: String, meta: String, onClick: () -> Unit, actions: @Composable () -> Unit = {}) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        Text(text, style = MaterialTheme.typography.bodyMedium)
        Row { Text(meta, Modifier.padding(top = 4.dp).weight(1f), style = MaterialTheme.typography.labelSmall); actions() }
    }
}
