package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.viewmodel.HomeSection
import com.lanrelin.plus.viewmodel.OttProvider

/**
 * Genre selector row for OTT screens
 */
@Composable
fun GenreRow(onGenreClick: (Int) -> Unit) {
    // Chips always pass selected = false, so this row keeps no selection of its own and only
    // reports the tapped genreId.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only sections with a genreId are listed, so the non-null assertion in onClick cannot
        // throw for any chip shown here.
        items(HomeSection.entries.filter { it.genreId != null }) { section ->
            FilterChip(
                selected = false,
                onClick = { onGenreClick(section.genreId!!) },
                label = {
                    Text(
                        text = section.title,
                        fontSize = 12.sp
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color(0xFF252525),
                    labelColor = Color.White,
                    iconColor = Color.White,
                    selectedContainerColor = Color(0xFF29B6F6),
                    selectedLabelColor = Color.White,
                    selectedLeadingIconColor = Color.White
                )
            )
        }
    }
}

/**
 * Search placeholder text
 */
@Composable
fun SearchPlaceholder(provider: OttProvider) {
    Text(
        text = "Search in ${provider.name}...",
        color = Color.White.copy(alpha = 0.6f),
        fontSize = 14.sp
    )
}

/**
 * Clear search action
 */
@Composable
fun ClearSearchButton(
    searchQuery: String,
    onSearchChange: (String) -> Unit
) {
    // The button appears for any non-empty query, including the lone space set by
    // OpenSearchButton. Clearing sends "", which hides this button and ends the active search
    // state.
    if (searchQuery.isNotEmpty()) {
        IconButton(
            onClick = { onSearchChange("") }
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Clear",
                tint = Color.White
            )
        }
    }
}

/**
 * Open search action; a single-space query marks the search as active
 */
@Composable
fun OpenSearchButton(onSearchChange: (String) -> Unit) {
    // Sends " " instead of "" so the query is non-empty. That makes ClearSearchButton appear at
    // once, before anything is typed.
    IconButton(
        onClick = { onSearchChange(" ") }
    ) {
        Icon(
            Icons.Default.Search,
            contentDescription = "Search",
            tint = Color.White
        )
    }
}
