/*
 * Removal handler that sends a short drama item's id to onRemove with the type "short_drama".
 */
package com.lanrelin.plus.ui.screens

internal class RemoveShortDramaClick(
    private val onRemove: (String, String) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onRemove((item as MyListItemData.ShortDrama).data.id, "short_drama")
    }
}
