/*
 * Click handler that converts an anime list item with toMegaPlayShow and passes the result to
 * onAnimeClicked.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.MegaPlayShow

internal class AnimeItemClick(
    private val onAnimeClicked: (MegaPlayShow) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onAnimeClicked(toMegaPlayShow((item as MyListItemData.Anime).data))
    }
}
