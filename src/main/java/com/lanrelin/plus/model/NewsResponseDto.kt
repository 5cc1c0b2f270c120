package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Haber listesini donen cevap
 */
data class NewsResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("lang") val lang: String? = null,
    @SerializedName("count") val count: Int = 0,
    @SerializedName("data") val data: List<NewsItemDto>? = null
)
