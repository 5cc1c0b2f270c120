/*
 * Removal handler that sends an anime item's malId, as a string, to onRemove with the type
 * "anime".
 */
package com.lanrelin.plus.ui.screens

internal class RemoveAnimeClick(
    private val onRemove: (String, String) -> Unit,
    private val item: MyListItemData
) : () -> Unit {
    override fun invoke() {
        onRemove((item as MyListItemData.Anime).data.malId.toString(), "anime")
    }
}
