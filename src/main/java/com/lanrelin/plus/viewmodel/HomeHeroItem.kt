package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.TmdbMovie

/**
 * A slide of the home hero: a TMDB title or an anime. watchlistKey is the savedIds key.
 */
sealed class HomeHeroItem {
    abstract val watchlistKey: String

    data class Tmdb(val movie: TmdbMovie) : HomeHeroItem() {
        override val watchlistKey: String get() = movie.watchlistKey
    }

    data class Anime(val show: MegaPlayShow) : HomeHeroItem() {
        override val watchlistKey: String get() = "anime_${show.animeID}"
    }
}
