/*
 * Wraps four content kinds in one sealed type so a single list can hold them and a when over them
 * stays exhaustive.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.JikanAnime
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TvChannel

sealed class MyListItemData {
    data class Anime(val data: JikanAnime) : MyListItemData()
    data class Movie(val data: TmdbMovie) : MyListItemData()
    data class ShortDrama(val data: ShortDramaItem) : MyListItemData()
    data class LiveTv(val data: TvChannel) : MyListItemData()
}
