/*
 * Builds a channel's detail page as one lazy list drawn from MainUiState, with the view model
 * doing all loading and mutation. On entry it loads the channel only when the state holds a
 * different one. Until the selected channel's id matches channelId, only a spinner shows. Below
 * the header come stream buttons, guide rows, similar channels and the optional chat, in that
 * order. The chat toggle and list state are local, and both are handed to ChannelClickAction when
 * a similar channel is tapped.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.loadLiveTvChannel
import com.lanrelin.plus.viewmodel.openLiveTvChannel
import com.lanrelin.plus.viewmodel.playLiveTv
import com.lanrelin.plus.viewmodel.rateLiveTvChannel
import com.lanrelin.plus.viewmodel.toggleLiveTvFavorite

/** A channel's page: its streams, today's guide, its rating, similar channels and the chat. */
@Composable
fun LiveTvDetailsScreen(viewModel: MainViewModel, uiState: MainUiState, channelId: String) {
    // This is keyed on channelId, so a new id re-runs it, while a matching channel already in the
    // state skips the load.
    LaunchedEffect(channelId) { if (uiState.selectedChannel?.id != channelId) viewModel.loadLiveTvChannel(channelId) }
    // takeIf drops a channel left over from another id, so stale data never shows under this page.
    val channel = uiState.selectedChannel?.takeIf { it.id == channelId }
    val scope = rememberCoroutineScope()
    val scrollState = rememberLazyListState()
    val showCommentsSection = remember { mutableStateOf(false) }
    val onText = MaterialTheme.colorScheme.onBackground

    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), state = scrollState) {
        if (channel == null) {
            item { CircularProgressIndicator(Modifier.padding(32.dp)) }
            // Only the spinner item is emitted until the channel matches.
            return@LazyColumn
        }
        item {
            Column(Modifier.padding(16.dp)) {
                // A rename stored in the state replaces the channel title when one exists.
                Text(uiState.channelRenames[channel.id] ?: channel.title, style = MaterialTheme.typography.headlineSmall, color = onText)
                Text(
                    listOfNotNull(channel.country, channel.category.joinToString().ifEmpty { null }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = onText
                )
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { viewModel.toggleLiveTvFavorite(channel.id) }) {
                        Text(if (channel.id in uiState.favoriteLiveTvIds) "★ In favorites" else "☆ Add to favorites")
                    }
                    OutlinedButton(onClick = { showCommentsSection.value = !showCommentsSection.value }) {
                        Text(if (showCommentsSection.value) "Hide chat" else "Chat")
                    }
                }
                // A zero count shows a placeholder. Otherwise the average is rounded to one
                // decimal in the device's default locale, so 4.26 with 8 ratings gives "★ 4.3 (8
                // ratings)".
                Text(
                    if (uiState.channelRatingCount == 0) "No ratings yet"
                    else "★ %.1f (%d ratings)".format(uiState.channelRating, uiState.channelRatingCount),
                    Modifier.padding(top = 12.dp), color = onText
                )
                // Each of the five buttons sends its own star value, from 1 to 5, as the rating.
                Row {
                    (1..5).forEach { star ->
                        TextButton(onClick = { viewModel.rateLiveTvChannel(channel.id, star) }, Modifier.width(56.dp)) { Text("$star★") }
                    }
                }
                Text("Streams", Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold, color = onText)
            }
        }
        // A spinner shows while streams load and a notice shows when the list is empty. The stream
        // items below are still emitted for whatever list the state holds.
        if (uiState.isLoadingStreams) item { CircularProgressIndicator(Modifier.padding(16.dp)) }
        else if (uiState.selectedChannelStreams.isEmpty()) item { Text("No streams for this channel right now.", Modifier.padding(horizontal = 16.dp), color = onText) }
        // playLiveTv receives the whole stream list with the tapped index, not just the one
        // stream.
        itemsIndexed(uiState.selectedChannelStreams) { index, stream ->
            Button(onClick = { viewModel.playLiveTv(channel, uiState.selectedChannelStreams, index) }, Modifier.padding(horizontal = 16.dp, vertical = 2.dp)) {
                // The label wins over the title, and a missing quality is dropped. Label "Main"
                // with quality "720p" gives "Play Main · 720p".
                Text("Play " + listOfNotNull(stream.label ?: stream.title, stream.quality).joinToString(" · "))
            }
        }
        item { Text("Guide", Modifier.padding(16.dp), fontWeight = FontWeight.Bold, color = onText) }
        if (uiState.channelEpg.isEmpty()) item { Text("No guide for this channel.", Modifier.padding(horizontal = 16.dp), color = onText) }
        // drop(11).take(5) keeps the five characters after the first eleven, so a start of the
        // form yyyy-MM-ddTHH:mm shows HH:mm. Shorter strings give fewer or no characters without
        // throwing.
        items(uiState.channelEpg) { programme ->
            Text(
                "${programme.start.drop(11).take(5)}–${programme.stop.drop(11).take(5)}  ${programme.title}",
                Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = onText
            )
        }
        // The whole similar-channels block is a single list item that holds a horizontal LazyRow.
        if (uiState.similarChannels.isNotEmpty()) item {
            Text("Similar channels", Modifier.padding(16.dp), fontWeight = FontWeight.Bold, color = onText)
            LazyRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each title's click hands the open function, the tapped channel, the scope, the
                // list state and the chat toggle to ChannelClickAction.
                items(uiState.similarChannels) { sim ->
                    Text(
                        sim.title, color = onText,
                        modifier = Modifier.clickable(onClick = ChannelClickAction(viewModel::openLiveTvChannel, sim, scope, scrollState, showCommentsSection))
                    )
                }
            }
        }
        // The chat is the last item and is composed only while toggled on; its own comment list is
        // keyed on the channel id.
        if (showCommentsSection.value) item { LiveTvChat(viewModel, channel) }
    }
}
