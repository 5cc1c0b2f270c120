/*
 * Holds a collection's name, artwork and parts, with Gson reading the snake_case poster_url and
 * backdrop_url keys into camelCase fields.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

// ─────────────────────────────────────────────────────────────────────────────
// Collection Models
// ─────────────────────────────────────────────────────────────────────────────

data class CollectionDetails(
    val id: String,
    val name: String,
    val overview: String? = null,

    @SerializedName("poster_url")
    val posterUrl: String? = null,

    @SerializedName("backdrop_url")
    val backdropUrl: String? = null,

    val source: String = "tmdb", // "tmdb", "lanrelin", or "custom"
    val parts: List<CollectionPart> = emptyList()
) {
    /**
     * True when source is "lanrelin" or "custom", or when the id has either prefix, so an id like
     * custom_7 counts even when source keeps its "tmdb" default.
     */
    val isLanreLin: Boolean get() = source == "lanrelin" || source == "custom" || id.startsWith("lanrelin_collection_") || id.startsWith("custom_")
}
