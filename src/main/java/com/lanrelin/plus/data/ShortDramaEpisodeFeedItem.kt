/*
 * Describes one feed episode by drama, source, title, cover and number, with optional chapter,
 * episode, video and language.
 */
package com.lanrelin.plus.data

data class ShortDramaEpisodeFeedItem(
    val dramaId: String,
    val source: String,
    val title: String,
    val cover: String,
    val episodeNumber: Int,
    val chapterId: String? = null,
    val episodeId: String? = null,
    val video: ShortDramaVideo? = null,
    val language: String? = null,
)
