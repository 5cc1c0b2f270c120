/*
 * Holds a broadcast channel's name, category and deep link, each optional and filled by Gson from
 * JSON keys.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class ChannelDto(
    @SerializedName("name") val name: String? = null,
    @SerializedName("category") val category: String? = null,
    @SerializedName("deep_link") val deepLink: String? = null
)
