/*
 * Click handler that passes a short drama item's source, then its id, to onShortDramaClicked.
 */
package com.lanrelin.plus.ui.screens

internal class ShortDramaItemClick(
    private val onShortDramaClicked: (String, String) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onShortDramaClicked((item as MyListItemData.ShortDrama).data.source, item.data.id)
    }
}
