package com.lanrelin.plus.ui.components

import com.lanrelin.plus.data.TmdbMovie

/** One cell of a poster rail or grid: a title, or an ad poster slot. */
sealed class RailItem {
    data class Content(val movie: TmdbMovie) : RailItem()
    data class Ad(val id: Int) : RailItem()
}

// Titles between two ad posters: three full rows of a phone grid.
private const val AD_POSTER_EVERY = 9

/** The titles as rail items; when [showAds], an ad poster follows every [AD_POSTER_EVERY] titles. */
fun List<TmdbMovie>.withAdPosters(showAds: Boolean): List<RailItem> = buildList {
    this@withAdPosters.forEachIndexed { index, movie ->
        add(RailItem.Content(movie))
        if (showAds && (index + 1) % AD_POSTER_EVERY == 0) add(RailItem.Ad(index / AD_POSTER_EVERY))
    }
}
