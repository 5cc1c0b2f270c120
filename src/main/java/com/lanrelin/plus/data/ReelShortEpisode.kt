/*
 * Pairs an episode number with the chapter ID read from chapter_id.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ReelShortEpisode(
    val episode: Int,
    @SerializedName("chapter_id") val chapterId: String
)
