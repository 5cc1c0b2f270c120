package com.lanrelin.plus.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import coil.compose.AsyncImage
import com.lanrelin.plus.data.GiphyGif
import com.lanrelin.plus.data.UserSuggestion
import com.lanrelin.plus.repository.ShortDramaRepository
import com.lanrelin.plus.ui.components.ReportCommentSheet
import com.lanrelin.plus.ui.components.UnifiedCommentBubble
import com.lanrelin.plus.ui.components.UnifiedCommentInputBar
import com.lanrelin.plus.viewmodel.MainViewModel
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The comments of a title (Details hosts it): the list with replies, and the bar to post, reply or
 * edit. Signed-in users like, reply, report, and edit or delete their own; admins also hide and ban.
 */
@Composable
fun CommentsSection(mediaId: String, mediaType: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val comments = remember(mediaId) { mutableStateOf<List<Comment>>(emptyList()) }
    val field = remember { mutableStateOf(TextFieldValue("")) }
    val replyingTo = remember { mutableStateOf<Comment?>(null) }
    val editing = remember { mutableStateOf<Comment?>(null) }
    val showInput = remember { mutableStateOf(true) }
    val snackbar = remember { SnackbarHostState() }
    val selectedGifUrl = remember { mutableStateOf<String?>(null) }
    val gifs = remember { mutableStateOf<List<GiphyGif>?>(null) }
    val suggestions = remember { mutableStateOf<List<UserSuggestion>>(emptyList()) }
    val mentionPrefix = remember { mutableStateOf<String?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    LaunchedEffect(mentionPrefix.value) {
        val prefix = mentionPrefix.value
        suggestions.value = if (prefix.isNullOrEmpty()) emptyList() else searchUserSuggestions(ShortDramaRepository(ApiClient), prefix)
    }

    LaunchedEffect(mediaId, mediaType) {
        refreshComments(mediaId, mediaType, comments)
        comments.value.flatMap { listOf(it) + it.replies.orEmpty() }.filter { it.liked_by_me && it.id !in UserDataStore.likedCommentIds }
            .forEach { UserDataStore.likedCommentIds.add(it.id) }
    }

    fun send(imageUrl: String?, attachmentType: String?) {
        val text = field.value.text.trim()
        if (text.isEmpty()) return
        val originalEditing = editing.value
        val originalReply = replyingTo.value
        val optimistic = Comment(id = -1, user_id = UserDataStore.userId, comment_text = text, username = UserDataStore.username, display_name = UserDataStore.displayName, parent_id = originalReply?.id, imageUrl = imageUrl, attachmentType = attachmentType)
        if (originalEditing == null && originalReply == null) comments.value = listOf(optimistic) + comments.value
        field.value = TextFieldValue("")
        editing.value = null
        replyingTo.value = null
        scope.launch { submitComment(originalEditing, text, mediaId, mediaType, originalReply, context, comments, optimistic, field, replyingTo, editing, showInput, imageUrl, attachmentType) }
    }

    Column(modifier.fillMaxWidth()) {
        Text("Comments (${comments.value.size})", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
        if (UserDataStore.isLoggedIn && showInput.value) {
            (editing.value ?: replyingTo.value)?.let { target ->
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (editing.value != null) "Editing your comment" else "Replying to @${target.username}", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                    TextButton(onClick = { editing.value = null; replyingTo.value = null; field.value = TextFieldValue("") }) { Text("Cancel") }
                }
            }
            UnifiedCommentInputBar(value = field.value.text, onValueChange = {
                field.value = TextFieldValue(it, TextRange(it.length))
                mentionPrefix.value = Regex("@(\\w+)$").find(it)?.groupValues?.get(1)
            }, onSend = {
                scope.launch {
                    commentSendAction(context, { url, type -> send(url, type) }, {}, keyboard, selectedGifUrl, mutableStateOf(null), mutableStateOf(false), suggestions, mentionPrefix)
                }
            })
            // @mention suggestions for the word being typed; a pick completes it.
            if (suggestions.value.isNotEmpty()) LazyRow(Modifier.padding(horizontal = 16.dp)) {
                items(suggestions.value, key = { it.id }) { user ->
                    TextButton(onClick = {
                        val typed = field.value.text.take(field.value.selection.end)
                        val done = typed.dropLast(mentionPrefix.value.orEmpty().length) + user.username + " "
                        field.value = TextFieldValue(done + field.value.text.drop(typed.length), TextRange(done.length))
                        mentionPrefix.value = null
                    }) { Text("@${user.username}") }
                }
            }
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                if (selectedGifUrl.value != null) {
                    AsyncImage(model = selectedGifUrl.value, contentDescription = "Selected GIF", modifier = Modifier.size(64.dp))
                    TextButton(onClick = { selectedGifUrl.value = null }) { Text("Remove GIF") }
                } else TextButton(onClick = {
                    if (gifs.value != null) gifs.value = null else scope.launch { gifs.value = ApiClient.fetchGiphyGifs("") }
                }) { Text("GIF") }
            }
            gifs.value?.let { list ->
                LazyRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(list, key = { it.id }) { gif ->
                        AsyncImage(model = gif.previewUrl, contentDescription = gif.title, modifier = Modifier.size(72.dp).clickable {
                            selectedGifUrl.value = gif.fullUrl
                            gifs.value = null
                        })
                    }
                }
            }
        }
        val onReply = SetReplyTargetAction(editing, replyingTo, showInput)
        val onEdit = StartEditCommentAction(replyingTo, editing, field, showInput)
        com.lanrelin.plus.ui.components.CommentInlineAd(Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        comments.value.forEach { comment ->
            CommentRow(comment, false, mediaId, mediaType, comments, snackbar, onReply, onEdit)
            // A reply's Reply answers the comment it belongs to: replies go one level deep.
            comment.replies.orEmpty().forEach { CommentRow(it, true, mediaId, mediaType, comments, snackbar, { onReply(comment) }, onEdit) }
        }
        SnackbarHost(snackbar)
    }
}

@Composable
private fun CommentRow(
    comment: Comment, isReply: Boolean, mediaId: String, mediaType: String, comments: MutableState<List<Comment>>,
    snackbar: SnackbarHostState, onReply: (Comment) -> Unit, onEdit: (Comment) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val likeCount = remember(comment.id, comment.like_count) { mutableIntStateOf(comment.like_count) }
    val isLiked = comment.id in UserDataStore.likedCommentIds
    val mine = comment.user_id == UserDataStore.userId
    val reload: (Comment) -> Unit = { scope.launch { refreshComments(mediaId, mediaType, comments) } }
    val viewModel: MainViewModel = viewModel()
    val active = UserDataStore.isLoggedIn && comment.id > 0
    val reporting = remember { mutableStateOf(false) }
    val author = remember { mutableStateOf<Comment?>(null) }
    author.value?.let { CommentAuthorSheet(it) { author.value = null } }
    if (reporting.value) ReportCommentSheet(onReport = {
        scope.launch {
            val res = ApiClient.reportComment(comment.id, "comments")
            Toast.makeText(context, if (res == null || res.contains("error")) "Failed to report comment" else "Thanks \u2014 a moderator will review this comment", Toast.LENGTH_SHORT).show()
        }
    }, onDismiss = { reporting.value = false })
    Column(Modifier.fillMaxWidth().padding(start = if (isReply) 40.dp else 16.dp, end = 16.dp, top = 6.dp)) {
        UnifiedCommentBubble(
            authorName = comment.display_name ?: comment.username, authorAvatar = comment.avatar_url, authorBadges = comment.badges.orEmpty(),
            commentText = comment.comment_text, createdAt = comment.created_at, isLiked = isLiked, isMyComment = mine && active,
            onLike = { if (active) scope.launch { LikeCommentAction(isLiked, comment, likeCount)() } },
            onReply = { if (active) onReply(comment) },
            onDelete = { scope.launch { DeleteCommentAction(comment, reload)() } },
            onUserClick = { ShowUserProfile(author)(comment) },
            onTagClick = { id, isMovie -> viewModel.handleDeepLink(id.toString(), if (isMovie) "movie" else "tv", false, null) }
        )
        comment.imageUrl?.let { AsyncImage(model = it, contentDescription = if (comment.attachmentType == "gif") "GIF" else "Attachment", modifier = Modifier.padding(start = 48.dp).size(160.dp, 100.dp)) }
        if (active) Row {
            TextButton(onClick = { ShareComment(context)(comment) }) { Text("Share") }
            if (mine) {
                TextButton(onClick = { onEdit(comment) }) { Text("Edit") }
            } else {
                TextButton(onClick = { reporting.value = true }) { Text("Report") }
            }
            if (UserDataStore.isAdmin && !mine) {
                TextButton(onClick = {
                    comments.value = comments.value.filter { it.id != comment.id }.map { c -> c.copy(replies = c.replies?.filter { it.id != comment.id }) }
                    scope.launch { HideCommentAction(comment, snackbar, mediaId, mediaType, comments)(this) }
                }) { Text("Hide") }
                TextButton(onClick = {
                    scope.launch { banUserFromComment(comment, context, reload, {}, mutableStateOf(true)) }
                }) { Text("Ban") }
            }
        }
    }
}
