package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Maclarin listesini donen cevap
 */
data class MatchListResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("ts") val ts: Long? = 0,
    @SerializedName("sport") val sport: String? = null,
    @SerializedName("count") val count: Int? = 0,
    @SerializedName("data") val data: List<MatchDto>? = null
)
