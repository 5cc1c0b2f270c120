/*
 * Gson model for a short-drama listing that accepts several JSON key spellings for its id, cover,
 * synopsis and episode count.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which Gson
 * can use to keep these defaults for keys missing from the JSON.
 */
data class ShortDramaItem(
    @SerializedName(value = "drama_id", alternate = ["id", "bookId", "book_id"])
    val id: String = "",
    val source: String = "custom",
    val title: String = "",
    @SerializedName(value = "poster_url", alternate = ["cover", "cover_url", "coverWap", "book_pic"])
    val cover: String = "",
    @SerializedName(value = "synopsis", alternate = ["description", "introduction", "book_desc", "special_desc"])
    val description: String? = null,
    @SerializedName(value = "episode_count", alternate = ["chapterCount", "total_episodes", "total"])
    val chapterCount: Int = 0,
    val episodes: List<CustomDramaEpisode> = emptyList(),
    val playCount: String? = null,
    val tags: List<String>? = null,
    val slug: String? = null,
    val language: String? = null,
    val addedAt: String? = null
)
