/*
 * Draws one news entry of a lazy list as a clickable card. The item at the given index is cast to
 * NewsItemDto, with its image on the left and its title and source stacked to the right. A tap
 * passes the item's link to onOpenUrlInApp; a null link makes the tap do nothing.
 */
package com.lanrelin.plus.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.lanrelin.plus.model.NewsItemDto

class NewsTabListItem(
    private val items: List<Any>,
    private val onOpenUrlInApp: (String) -> Unit,
    private val primaryColor: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if anything other than a NewsItemDto sits at this
        // index; an out-of-range index also throws.
        val item = items[index] as NewsItemDto
        // Remembered per item and callback, so clickable keeps the same lambda across
        // recompositions until either one changes.
        val onClick: () -> Unit = remember(item, onOpenUrlInApp) { { item.link?.let { onOpenUrlInApp(it) } } }
        Card(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF141422))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Fixed 90 by 70 dp thumbnail. Crop fills the box, and the dark gray background
                // shows wherever no image is drawn.
                AsyncImage(
                    model = item.image,
                    contentDescription = item.title,
                    modifier = Modifier.size(90.dp, 70.dp).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray),
                    contentScale = ContentScale.Crop
                )
                // weight(1f) gives the text column all the width left after the thumbnail and the
                // 12 dp gap, so long titles wrap instead of pushing the image.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A null title falls back to a fixed placeholder and is cut to two lines with
                    // an ellipsis.
                    Text(
                        text = item.title ?: "Sports News",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Source line in the caller's primary color, with a fixed fallback when the
                    // source is null.
                    Text(
                        text = item.source ?: "Sky Sports",
                        color = primaryColor,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
