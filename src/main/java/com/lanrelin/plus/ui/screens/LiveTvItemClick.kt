/*
 * Click handler that passes a live TV item's id to onLiveTvClicked; item must be LiveTv.
 */
package com.lanrelin.plus.ui.screens

internal class LiveTvItemClick(
    private val onLiveTvClicked: (String) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onLiveTvClicked((item as MyListItemData.LiveTv).data.id)
    }
}
