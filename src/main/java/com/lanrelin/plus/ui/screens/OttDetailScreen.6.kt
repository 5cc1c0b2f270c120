package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.data.TmdbMovie

@Composable
private fun ottSectionHeader(title: String, color: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The bar glyph is a colored accent and takes the section color, while the title text
        // stays white.
        Text(
            text      = "|",
            color     = color,
            fontSize  = 22.sp,
            fontWeight = FontWeight.Black,
            modifier  = Modifier.padding(end = 8.dp)
        )
        Text(
            text      = title,
            color     = Color.White,
            fontSize  = 19.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun LazyListScope.ottGenreSection(
    title: String,
    list: List<TmdbMovie>,
    color: Color,
    onClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Long> = emptySet(),
    onPosterLongClick: (TmdbMovie) -> Unit = {}
) {
    // An empty list adds no lazy items at all, so a section title never appears without a row of
    // movies under it.
    if (list.isEmpty()) return

    item { ottSectionHeader(title, color) }
    // The whole movie list is one lazy item following the header item, so the section always adds
    // exactly two items.
    item { ottGenreSectionItems(list, onClick, top10Ids, onPosterLongClick) }
}
