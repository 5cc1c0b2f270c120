package com.lanrelin.plus.ui.screens

private class ShortDramaItemClick(
    private val onShortDramaClicked: (String, String) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onShortDramaClicked((item as MyListItemData.ShortDrama).data.source, item.data.id)
    }
}
