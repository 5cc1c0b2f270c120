/*
 * Gson model of one saved-list entry; any key missing from the JSON leaves its field as an empty
 * string.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * Accepts both `media_type` / `media_id` (snake_case) and `type` / `id` keys.
 */
data class MyListItem(
    @SerializedName("media_type", alternate = ["type"]) val media_type: String = "",
    @SerializedName("media_id", alternate = ["id"])     val media_id: String = "",
    @SerializedName("added_at")                                 val added_at: String = ""
) {
    /**
     * Read-only aliases over the serialized fields, computed on each access.
     */
    val type: String get() = media_type
    val id: String   get() = media_id
}
