/*
 * A title's outside ids; only imdb_id is read from the JSON.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ExternalIds(
    @SerializedName("imdb_id") val imdbId: String? = null
)
