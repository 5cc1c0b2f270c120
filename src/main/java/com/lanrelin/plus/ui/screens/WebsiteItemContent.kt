/*
 * Renders one row of a reorderable website list as a Material card. Its colour, elevation,
 * stacking order and vertical offset depend on whether the row is pinned or is being dragged. One
 * instance holds the shared drag state and callbacks and is invoked once per index. The inner card
 * content gets the same state objects.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.lanrelin.plus.data.UserDataStore

import kotlin.math.roundToInt

class WebsiteItemContent(
    private val items: List<String>,
    private val draggingIndexState: MutableState<Int?>,
    private val dragOffsetYState: MutableFloatState,
    private val allWebsites: List<String>,
    private val onVisit: (String) -> Unit,
    private val onRemove: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val url = items[index]
        // Pinned status is read from UserDataStore again on each recomposition.
        val isPinned = url in UserDataStore.pinnedWebsites
        val domain = UserDataStore.extractDomain(url)
        val isDragging = draggingIndexState.value == index

        // Only the card being dragged is shifted by the current drag offset
        val dragOffset: Density.() -> IntOffset = remember(isDragging) {
            { if (isDragging) IntOffset(0, dragOffsetYState.floatValue.roundToInt()) else IntOffset.Zero }
        }
        // The lambda form of offset reads the drag offset during placement, so drag movement
        // shifts the card without recomposing it. The z-index of 10 keeps the dragged card drawn
        // above the neighbours it passes over.
        val modifier = Modifier
            .fillMaxWidth()
            .offset(dragOffset)
            .zIndex(if (isDragging) 10f else 1f)
        // Dragging is checked first, so a pinned card that is being dragged shows the 0.85 alpha
        // rather than 0.35.
        val containerColor = when {
            isDragging -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.85f)
            isPinned -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
            else -> MaterialTheme.colorScheme.surfaceVariant
        }
        val cardColors = CardDefaults.cardColors(containerColor = containerColor)
        val elevation = CardDefaults.cardElevation(defaultElevation = if (isDragging) 12.dp else 2.dp)

        Card(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = cardColors,
            elevation = elevation,
            border = null,
        ) {
            // The drag states are passed down as the same objects, so changes made inside the card
            // content reach this row and its sibling rows.
            WebsiteCardContent(
                url = url,
                index = index,
                allWebsites = allWebsites,
                domain = domain,
                onVisit = onVisit,
                onRemove = onRemove,
                draggingIndexState = draggingIndexState,
                dragOffsetYState = dragOffsetYState,
                isPinned = isPinned,
            )
        }
    }
}
