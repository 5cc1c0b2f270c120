/*
 * Gson-mapped collection header; isLanreLin classifies it from source or id.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class CollectionSummary(
    val id: String,
    val name: String,
    val overview: String? = null,
    @SerializedName("poster_url") val posterUrl: String? = null,
    @SerializedName("backdrop_url") val backdropUrl: String? = null,
    val source: String = "tmdb"
) {
    /**
     * Either test suffices: source "tmdb" with id "custom_7" still returns true.
     */
    val isLanreLin: Boolean get() = source == "lanrelin" || source == "custom" || 
        id.startsWith("lanrelin_collection_") || id.startsWith("custom_")
}
