/*
 * Renders the text overlay for one clip: a one-line tappable title, an optional wrapping row of
 * tappable genre labels, and a description that expands when tapped. Title and genre taps go to
 * the caller through onTitleClick and onGenreClick. Expansion is kept in local remembered state
 * and shared by the description and its "more" hint. The 88dp end padding keeps all text clear of
 * the right side of the screen.
 */
package com.lanrelin.plus.ui.clips.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.R
import com.lanrelin.plus.domain.model.Clip

@Composable
fun ClipBottomOverlay(
    clip: Clip,
    onTitleClick: () -> Unit,
    onGenreClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both the description and the "more" hint flip this flag, so tapping either one expands or
    // collapses the same text.
    var isExpanded by remember { mutableStateOf(false) }
    val maxLinesCollapsed = 2

    // The label is read here in the composable scope because the buildAnnotatedString lambda below
    // is not composable.
    val moreLabel = stringResource(R.string.clips_more)
    val primary = MaterialTheme.colorScheme.primary

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 0.dp, end = 88.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = clip.title,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clickable { onTitleClick() }
        )

        // When there are no genres, the FlowRow is skipped entirely, so the column's 8dp spacing
        // does not leave an empty gap.
        if (clip.genres.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                clip.genres.forEachIndexed { index, genre ->
                    Text(
                        text = genre,
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        maxLines = 1,
                        modifier = Modifier.clickable { onGenreClick(genre) }
                    )
                    // A bullet goes only between neighbours. For example, three genres give two
                    // bullets, and the last genre has none.
                    if (index < clip.genres.size - 1) {
                        Text(
                            text = "•",
                            color = primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // A null description becomes an empty string, which is blank, so the whole description
        // block is skipped.
        val description = clip.description.orEmpty()
        if (description.isNotBlank()) {
            // Collapsed long descriptions get a bold "more" hint shown below the clipped text
            val annotatedDescription = buildAnnotatedString {
                append(description)
            }
            
            // When expanded, Int.MAX_VALUE removes the line limit. animateContentSize animates the
            // height change in both directions.
            Text(
                text = annotatedDescription,
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 14.sp,
                maxLines = if (isExpanded) Int.MAX_VALUE else maxLinesCollapsed,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .animateContentSize()
                    .clickable { isExpanded = !isExpanded }
            )

            // The hint depends on character count, not on real overflow. A 90-character
            // description shows it even if it fits in two lines. A 60-character one with several
            // line breaks does not.
            if (!isExpanded && description.length > 80) {
                // Once the hint is tapped, isExpanded becomes true and the hint disappears.
                // Collapsing again is done by tapping the description.
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = SpanStyle(fontWeight = FontWeight.Bold)
                        ) {
                            append(moreLabel)
                        }
                    },
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 14.sp,
                    maxLines = 1,
                    modifier = Modifier.clickable { isExpanded = !isExpanded }
                )
            }
        }
    }
}
