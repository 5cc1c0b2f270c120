/*
 * Records one drama a user favorited, identified by source and drama id, with Gson mapping the
 * snake_case keys.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ShortDramaFavorite(
    val id: Int = 0,

    @SerializedName("user_id")
    val userId: Int = 0,

    val source: String = "",

    @SerializedName("drama_id")
    val dramaId: String = "",

    @SerializedName("created_at")
    val createdAt: String = ""
)
