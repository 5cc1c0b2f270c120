/*
 * A no-argument callback that, when invoked, marks its item as the pending removal in
 * itemToRemove.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabItem

private class SelectItemToRemove(
    private val item: CollabItem,
    private val itemToRemove: MutableState<CollabItem?>,
) : () -> Unit {
    override fun invoke() {
        itemToRemove.value = item
    }
}
