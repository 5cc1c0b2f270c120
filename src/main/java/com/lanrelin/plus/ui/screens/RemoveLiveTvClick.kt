/*
 * Removal handler that sends a live TV item's id to onRemove with the type "live_tv".
 */
package com.lanrelin.plus.ui.screens

internal class RemoveLiveTvClick(
    private val onRemove: (String, String) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onRemove((item as MyListItemData.LiveTv).data.id, "live_tv")
    }
}
