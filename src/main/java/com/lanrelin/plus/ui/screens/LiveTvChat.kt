package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.ui.components.UnifiedCommentBubble
import com.lanrelin.plus.ui.components.UnifiedCommentInputBar
import com.lanrelin.plus.ui.components.buildRichCommentAnnotatedString
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/** A channel's chat: messages with their replies, likes, edit and delete, and the input to post. */
@Composable
fun LiveTvChat(viewModel: MainViewModel, channel: TvChannel) {
    val scope = rememberCoroutineScope()
    val comments = remember(channel.id) { mutableStateOf(emptyList<Comment>()) }
    val replyingTo = remember { mutableStateOf<Comment?>(null) }
    val editingComment = remember { mutableStateOf<Comment?>(null) }
    val commentTextField = remember { mutableStateOf(TextFieldValue("")) }
    val showCommentInput = remember { mutableStateOf(true) }
    val isSendingComment = remember { mutableStateOf(false) }
    val onDeleteComment: (Int) -> Unit = { id -> scope.launch { ApiClient.deleteTvComment(id) } }
    val startEdit = StartEditCommentAction(replyingTo, editingComment, commentTextField, showCommentInput)
    LaunchedEffect(channel.id) { refreshComments(channel, comments) }

    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Chat", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        if (comments.value.isEmpty()) Text("No messages yet.", color = MaterialTheme.colorScheme.onBackground)
        com.lanrelin.plus.ui.components.CommentInlineAd(Modifier.padding(top = 6.dp))
        comments.value.forEach { comment ->
            ChatMessage(
                viewModel, comment, isReply = false,
                onReply = { replyingTo.value = it; editingComment.value = null },
                onEdit = startEdit,
                onDelete = DeleteTvCommentAction(scope, onDeleteComment, channel, comments)
            )
            comment.replies.orEmpty().forEach { reply ->
                ChatMessage(
                    viewModel, reply, isReply = true, onReply = null, onEdit = startEdit,
                    onDelete = { scope.launch { deleteTvReplyAndNotify(it) { refreshAfterDelete(scope, channel, comments) } } }
                )
            }
        }
        if (!UserDataStore.isLoggedIn) {
            TextButton(onClick = { viewModel.openLogin() }) { Text("Log in to chat") }
            return@Column
        }
        replyingTo.value?.let { Text("Replying to @${it.username}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onBackground) }
        editingComment.value?.let { Text("Editing your message", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onBackground) }
        if (showCommentInput.value) UnifiedCommentInputBar(
            value = commentTextField.value.text, onValueChange = { commentTextField.value = TextFieldValue(it) },
            onSend = send@{
                val text = commentTextField.value.text.trim()
                if (text.isEmpty() || isSendingComment.value) return@send
                val editing = editingComment.value
                val reply = replyingTo.value
                val optimistic = Comment(
                    id = -(System.currentTimeMillis() % Int.MAX_VALUE).toInt(), user_id = UserDataStore.userId, comment_text = text,
                    username = UserDataStore.username, display_name = UserDataStore.displayName, parent_id = reply?.id
                )
                if (editing == null && reply == null) comments.value = listOf(optimistic) + comments.value
                isSendingComment.value = true
                commentTextField.value = TextFieldValue("")
                editingComment.value = null
                replyingTo.value = null
                scope.launch { SendTvCommentAction(editing, text, channel, reply, null, null, comments, optimistic, isSendingComment)() }
            }
        )
    }
}

private fun refreshAfterDelete(scope: kotlinx.coroutines.CoroutineScope, channel: TvChannel, comments: MutableState<List<Comment>>) {
    scope.launch { refreshComments(channel, comments) }
}

@Composable
private fun ChatMessage(
    viewModel: MainViewModel,
    comment: Comment,
    isReply: Boolean,
    onReply: ((Comment) -> Unit)?,
    onEdit: (Comment) -> Unit,
    onDelete: (Comment) -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val showOptions = remember { mutableStateOf(false) }
    val localLikeCount = remember(comment.id, comment.like_count) { mutableIntStateOf(comment.like_count) }
    val isLikeInFlight = remember { mutableStateOf(false) }
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val cardCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val textCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val isLiked = comment.id in UserDataStore.likedCommentIds
    val own = UserDataStore.isLoggedIn && comment.user_id == UserDataStore.userId
    val author = remember { mutableStateOf<Comment?>(null) }
    author.value?.let { CommentAuthorSheet(it) { author.value = null } }
    val primary = MaterialTheme.colorScheme.primary
    val annotated = remember(comment.comment_text) { buildRichCommentAnnotatedString(comment.comment_text, primary) }
    val tapHandler = CommentTapHandler(
        showOptions, annotated,
        onTagClick = { id, isTv -> viewModel.handleDeepLink(id.toString(), if (isTv) "tv" else "movie", false, null) },
        onUserClick = ShowUserProfile(author), context = context, onCommentClick = { },
        textLayoutResult = textLayoutResult, cardCoordinates = cardCoordinates, textCoordinates = textCoordinates
    )

    Box(
        Modifier.fillMaxWidth().padding(start = if (isReply) 24.dp else 0.dp, top = 6.dp)
            .onGloballyPositioned { cardCoordinates.value = it }
            .pointerInput(comment.id, tapHandler)
    ) {
        // The bubble takes the taps on its own text; the tap handler around it gives the long press that opens the options.
        Column {
            UnifiedCommentBubble(
                authorName = comment.display_name ?: comment.username, authorAvatar = comment.avatar_url, authorBadges = comment.badges.orEmpty(),
                commentText = comment.comment_text, createdAt = comment.created_at, isLiked = isLiked, isMyComment = own,
                onLike = {
                    if (UserDataStore.isLoggedIn && !isLikeInFlight.value && comment.id > 0) {
                        isLikeInFlight.value = true
                        scope.launch {
                            if (isReply) toggleTvCommentReplyLike(isLiked, comment, localLikeCount, isLikeInFlight)
                            else LikeTvCommentAction(isLiked, comment, localLikeCount, isLikeInFlight)()
                        }
                    }
                },
                onReply = { if (UserDataStore.isLoggedIn) onReply?.invoke(comment) },
                onDelete = { onDelete(comment) },
                onUserClick = { ShowUserProfile(author)(comment) },
                onTagClick = { id, isMovie -> viewModel.handleDeepLink(id.toString(), if (isMovie) "movie" else "tv", false, null) }
            )
            if (own) TextButton(onClick = { showOptions.value = true }) { Text("⋮") }
        }
        DropdownMenu(expanded = showOptions.value && own, onDismissRequest = { showOptions.value = false }) {
            DropdownMenuItem(text = { Text("Edit") }, onClick = { showOptions.value = false; onEdit(comment) })
        }
    }
}
