package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Basit { ok: Boolean } cevaplari icin genel dto
 */
data class SimpleApiResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("reminded") val reminded: Boolean? = null,
    @SerializedName("message") val message: String? = null
)
