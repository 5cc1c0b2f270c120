package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * A channel of the iptv-org catalogue (channels.json).
 */
data class TvChannel(
    val id: String,
    @SerializedName("name") val title: String,
    @SerializedName("categories") val category: List<String> = emptyList(),
    val country: String? = null,
)
