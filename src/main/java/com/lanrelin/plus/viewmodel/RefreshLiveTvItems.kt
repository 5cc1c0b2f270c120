/*
 * Maps each saved live TV entry to a channel from the repository's full channel list by matching
 * ids.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.TvChannel

internal suspend fun refreshLiveTvItems(
    model: MainViewModel,
    myList: List<MyListItem>
): List<TvChannel> {
    val allChannels = model.tvRepository.getChannels()
    return myList
        .filter { it.type == "live_tv" }
        .map { item ->
            allChannels.firstOrNull { channel -> channel.id == item.id }
                ?: TvChannel(id = item.id, title = "Live Channel ${item.id}", category = listOf("Live TV"))
        }
}
