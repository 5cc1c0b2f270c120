/*
 * Shared pieces for the sports screens: a top bar whose back button always calls goBack on the
 * main view model, a title factory styled for that bar, and a highlight row that picks a playable
 * link from a video and hands it to its caller.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.model.VideoItemDto
import com.lanrelin.plus.util.TimeFormatter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.viewmodel.MainViewModel

/** The top bar of the sports screens: back arrow, title and optional actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SportsTopBar(
    viewModel: MainViewModel,
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) },
    actions: @Composable () -> Unit = {}
) {
    // actions is wrapped in the bar's own lambda, so callers pass plain content without a RowScope
    // receiver.
    TopAppBar(
        title = title,
        navigationIcon = { IconButton(onClick = { viewModel.goBack() }) { backIcon() } },
        actions = { actions() },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Returns a composable lambda instead of drawing, so it can fill SportsTopBar's title slot, as in
 * sportsTitle("Standings").
 */
internal fun sportsTitle(text: String): @Composable () -> Unit = {
    Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/** One highlight: thumbnail, title, channel and age; a tap plays its embed page. */
@Composable
internal fun VideoRow(video: VideoItemDto, onPlay: (String) -> Unit) {
    // First non-null of embed, iframe and url; with none of the three the row still draws, but
    // clicking is disabled and onPlay is never called.
    val url = video.embed ?: video.iframe ?: video.url
    Row(
        Modifier.fillMaxWidth().clickable(enabled = url != null) { url?.let(onPlay) }.padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AsyncImage(
            model = video.imageUrl,
            contentDescription = null,
            modifier = Modifier.size(120.dp, 68.dp).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.weight(1f)) {
            Text(video.title ?: "Highlights", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Channel and formatted time are joined with " · " and either may be missing: with
            // only a channel it shows alone, and with neither the line is empty.
            Text(listOfNotNull(video.ownerTitle, video.timeUtc?.let { TimeFormatter.formatNewsDate(it) }).joinToString(" · "), color = Color.Gray, fontSize = 12.sp)
        }
    }
}
