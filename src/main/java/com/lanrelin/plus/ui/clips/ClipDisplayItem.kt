/*
 * One feed entry: either a wrapped clip or an ad entry keyed by a string id.
 */
package com.lanrelin.plus.ui.clips

import com.lanrelin.plus.domain.model.Clip

sealed interface ClipDisplayItem {
    data class ClipContent(val clip: Clip) : ClipDisplayItem
    data class AdContent(val id: String) : ClipDisplayItem
}
