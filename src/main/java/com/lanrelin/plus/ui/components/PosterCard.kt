/*
 * Draws one poster tile 108 dp wide: a 160 dp high rounded frame holding the cropped poster and an
 * optional top-10 badge, with the title below it. A tap and a long press anywhere on the column go
 * to separate callbacks.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.TmdbMovie

/** A poster with its title under it; a top-10 title carries a red badge. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PosterCard(movie: TmdbMovie, onClick: () -> Unit, onLongClick: () -> Unit, isTop10: Boolean = false) {
    // combinedClickable needs the ExperimentalFoundationApi opt-in above, and it tells a tap from
    // a long press on the image and the title alike.
    Column(Modifier.width(108.dp).combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        // The dark fill shows wherever no image is drawn, for example when posterPath is null. The
        // clip rounds the corners of both the image and the badge along with the frame.
        Box(Modifier.size(108.dp, 160.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1E1E24))) {
            AsyncImage(
                model = movie.posterPath?.let { "https://image.tmdb.org/t/p/w342$it" },
                contentDescription = movie.displayTitle,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // The badge is declared after the image, so it is drawn on top of it in the top-left
            // corner.
            if (isTop10) {
                Text(
                    "TOP 10", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopStart).background(Color(0xFFE53935)).padding(horizontal = 4.dp, vertical = 2.dp)
                )
            }
        }
        // Long titles stop at two lines and end in an ellipsis, which keeps every tile in a row
        // the same height below the frame.
        Text(movie.displayTitle, color = Color.White, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
