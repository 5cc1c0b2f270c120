/*
 * One Jikan anime entry, with mal_id mapped to malId and optional type, episodes and score.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class JikanAnime(
    @SerializedName("mal_id") val malId: Int,
    val title: String,
    val images: JikanImages,
    val type: String? = null,
    val episodes: Int? = null,
    val score: Double? = null
)
