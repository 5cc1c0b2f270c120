package com.lanrelin.plus.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.ShortDramaComment
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.flattenShortDramaComments
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.ui.clips.ClipsPlayerFactory
import com.lanrelin.plus.ui.components.ReportCommentSheet
import com.lanrelin.plus.ui.components.UnifiedCommentBubble
import com.lanrelin.plus.ui.components.UnifiedCommentInputBar
import com.lanrelin.plus.data.ShortDramaEpisodeFeedItem
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.deleteShortDramaComment
import com.lanrelin.plus.viewmodel.editShortDramaComment
import com.lanrelin.plus.viewmodel.loadShortDramaComments
import com.lanrelin.plus.viewmodel.loadShortDramaEpisode
import com.lanrelin.plus.viewmodel.postShortDramaComment
import com.lanrelin.plus.viewmodel.rateShortDrama
import com.lanrelin.plus.viewmodel.setShortDramaAutoPlay
import com.lanrelin.plus.viewmodel.setShortDramaPlaybackSpeed
import com.lanrelin.plus.viewmodel.showShortDramaComments
import com.lanrelin.plus.viewmodel.switchShortDramaEpisode
import com.lanrelin.plus.viewmodel.toggleShortDramaCommentLike

private val SPEEDS = listOf(1.0f, 1.25f, 1.5f, 2.0f)

/** The vertical player: one episode at a time, next/previous, speed, autoplay, comments and rating. */
@Composable
fun ShortDramaPlayerScreen(viewModel: MainViewModel, uiState: MainUiState, screen: Screen.ShortDramaPlayer) {
    val context = LocalContext.current
    val player = remember { ClipsPlayerFactory.create(context).apply { repeatMode = Player.REPEAT_MODE_OFF } }
    val total = uiState.shortDramaEpisodesCache[screen.dramaId]?.size ?: 0
    val state by rememberUpdatedState(uiState)
    val episode by rememberUpdatedState(screen.episode)

    BackHandler { viewModel.goBack() }
    DisposableEffect(player) {
        viewModel.activeExoPlayer = player
        // At the end of an episode, autoplay moves on to the next one while there is one.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val count = state.shortDramaEpisodesCache[screen.dramaId]?.size ?: 0
                if (playbackState == Player.STATE_ENDED && state.shortDramaAutoPlay && episode < count) viewModel.switchShortDramaEpisode(episode + 1)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            if (viewModel.activeExoPlayer == player) viewModel.activeExoPlayer = null
            player.release()
        }
    }
    LaunchedEffect(screen) { viewModel.loadShortDramaEpisode(screen.source, screen.dramaId, screen.title, screen.episode) }
    val video = uiState.shortDramaCurrentVideo?.takeIf { it.episode == screen.episode }
    LaunchedEffect(video) {
        val url = video?.realVideoUrl ?: return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(stubUrl(url)))
        player.prepare()
        player.play()
        preloadNearbyEpisodes(context, video, ShortDramaEpisodeFeedItem(screen.dramaId, screen.source, screen.title, "", screen.episode), uiState)
    }
    LaunchedEffect(uiState.shortDramaPlaybackSpeed) { player.setPlaybackSpeed(uiState.shortDramaPlaybackSpeed) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { PlayerView(it).apply { this.player = player; useController = false } }, modifier = Modifier.fillMaxSize())
        Column(Modifier.align(Alignment.TopStart).padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
                Text(screen.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            Text(if (total > 0) "EP ${screen.episode} / $total" else "EP ${screen.episode}", color = Color.White, modifier = Modifier.padding(start = 12.dp))
            uiState.shortDramaError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp)) }
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(enabled = screen.episode > 1, onClick = { viewModel.switchShortDramaEpisode(screen.episode - 1) }) { Text("Previous") }
            TextButton(onClick = {
                val next = SPEEDS[(SPEEDS.indexOf(uiState.shortDramaPlaybackSpeed) + 1) % SPEEDS.size]
                viewModel.setShortDramaPlaybackSpeed(next)
            }) { Text("${uiState.shortDramaPlaybackSpeed}x") }
            TextButton(onClick = { viewModel.setShortDramaAutoPlay(!uiState.shortDramaAutoPlay) }) { Text(if (uiState.shortDramaAutoPlay) "Autoplay on" else "Autoplay off") }
            TextButton(onClick = { viewModel.showShortDramaComments(true); viewModel.loadShortDramaComments(screen.dramaId, screen.source) }) { Text("Comments") }
            TextButton(enabled = total == 0 || screen.episode < total, onClick = { viewModel.switchShortDramaEpisode(screen.episode + 1) }) { Text("Next episode") }
        }
        if (uiState.showShortDramaCommentsModal) {
            ShortDramaCommentsPanel(viewModel, uiState, screen.source, screen.dramaId, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** Comments of a drama (post, reply, like, share, edit, delete, report; an admin hides them, with undo) and its star rating. */
@Composable
private fun ShortDramaCommentsPanel(viewModel: MainViewModel, uiState: MainUiState, source: String, dramaId: String, modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val report = remember { ReportCommentHandler(scope, context) }
    val snackbar = remember { SnackbarHostState() }
    val hide = remember { HiddenCommentHandler(scope, snackbar) }
    var text by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<ShortDramaComment?>(null) }
    val replyingTo = remember { mutableStateOf<ShortDramaComment?>(null) }
    var reporting by remember { mutableStateOf<ShortDramaComment?>(null) }
    val author = remember { mutableStateOf<Comment?>(null) }
    author.value?.let { CommentAuthorSheet(it) { author.value = null } }
    reporting?.let { c -> ReportCommentSheet(onReport = { report(c, "Inappropriate") }, onDismiss = { reporting = null }) }
    val comments = uiState.shortDramaComments[dramaId].orEmpty().flatMap { listOf(it) + flattenShortDramaComments(it.replies) }
    val rating = uiState.shortDramaRatings[dramaId]

    Column(modifier.fillMaxWidth().background(Color(0xFF121212)).padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Comments (${comments.size})", color = Color.White, fontWeight = FontWeight.Bold)
            IconButton(onClick = { viewModel.showShortDramaComments(false) }) { Icon(Icons.Default.Close, "Close comments", tint = Color.White) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (rating != null && rating.totalRatings > 0) "Rating %.1f (%d)".format(rating.avgRating, rating.totalRatings) else "No ratings yet", color = Color.Gray, fontSize = 13.sp)
            (1..5).forEach { star ->
                IconButton(onClick = { viewModel.rateShortDrama(source, dramaId, star) }) {
                    Icon(if (rating != null && rating.avgRating >= star) Icons.Default.Star else Icons.Default.StarBorder, "Rate $star", tint = Color(0xFFFFC107))
                }
            }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            item { com.lanrelin.plus.ui.components.CommentInlineAd(Modifier.padding(vertical = 6.dp)) }
            items(comments, key = { it.id }) { c ->
                val liked = c.id in uiState.shortDramaLikedCommentIds
                val mine = c.userId == UserDataStore.userId
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp, horizontal = if (c.parentId != null) 16.dp else 0.dp)) {
                    UnifiedCommentBubble(
                        authorName = c.displayName ?: c.username, authorAvatar = c.avatarUrl, authorBadges = c.badges,
                        commentText = c.commentText, createdAt = c.createdAt, isLiked = liked, isMyComment = mine,
                        onLike = { viewModel.toggleShortDramaCommentLike(c, dramaId, source) },
                        onReply = { editing = null; ReplyMentionAction(c, text, { text = it }, replyingTo)() },
                        onDelete = { viewModel.deleteShortDramaComment(c, dramaId, source) },
                        onUserClick = { ShowUserProfile(author)(Comment(user_id = c.userId, username = c.username, display_name = c.displayName, avatar_url = c.avatarUrl, badges = c.badges)) },
                        onTagClick = { id, isMovie -> viewModel.handleDeepLink(id.toString(), if (isMovie) "movie" else "tv", false, null) }
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { ShareCommentAction(context)(c) }) { Text("Share") }
                        if (mine) {
                            TextButton(onClick = { editing = c; replyingTo.value = null; text = c.commentText }) { Text("Edit") }
                        } else {
                            TextButton(onClick = { reporting = c }) { Text("Report") }
                            if (UserDataStore.isAdmin) TextButton(onClick = { hide(c) }) { Text("Hide") }
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbar)
        if (editing != null) Text("Editing your comment", color = Color.Gray, fontSize = 12.sp)
        replyingTo.value?.let { Text("Replying to @${it.username}", color = Color.Gray, fontSize = 12.sp) }
        UnifiedCommentInputBar(value = text, onValueChange = { text = it }, onSend = {
            val target = editing
            if (target != null) {
                viewModel.editShortDramaComment(target, text, dramaId, source)
                editing = null
                text = ""
            } else if (viewModel.postShortDramaComment(dramaId, source, text, replyingTo.value?.id)) {
                text = ""
                replyingTo.value = null
            }
        })
    }
}
