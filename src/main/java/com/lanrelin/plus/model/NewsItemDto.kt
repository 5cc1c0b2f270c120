package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Haber listesi icindeki tek bir haber kaydi
 */
data class NewsItemDto(
    @SerializedName("title") val title: String? = null,
    @SerializedName("link") val link: String? = null,
    @SerializedName("desc") val desc: String? = null,
    @SerializedName("date") val date: Long? = 0,
    @SerializedName("source") val source: String? = null,
    @SerializedName("image") val image: String? = null
)
