/*
 * Describes one show and re-exposes its fields under other names through getters computed on each
 * read.
 */
package com.lanrelin.plus.data

data class MegaPlayShow(
    val animeMalID: String = "",
    val title: String = "",
    val image: String? = null,
    val animeType: String? = null,
    val episodeCount: Int = 0,
    val score: String? = null,
) {
    val animeID: String  get() = animeMalID
    val name: String     get() = title
    val thumbnail: String? get() = image
    /**
     * An empty title, which is the default, yields the fixed label instead.
     */
    val displayTitle: String get() = title.ifEmpty { "Untitled Anime" }
    val displayYear: String get() = ""
}
