package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * A single stream source.
 */
data class TvStream(
    val channel: String?,
    val feed: String? = null,
    val title: String,
    val url: String,
    val referrer: String? = null,
    @SerializedName("user_agent")
    val userAgent: String? = null,
    val quality: String? = null,
    val label: String? = null,
)
