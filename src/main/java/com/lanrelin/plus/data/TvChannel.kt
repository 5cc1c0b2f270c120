package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * A channel of iptv-org's channels.json (LiveTvApi.getChannels).
 */
data class TvChannel(
    val id: String,
    @SerializedName("name") val title: String,
    @SerializedName("categories") val category: List<String>
)
