package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Tek bir macin anlik skor durumunu donen cevap
 */
data class RateResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("id") val id: String? = null,
    @SerializedName("sport") val sport: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("minute") val minute: String? = null,
    @SerializedName("score") val score: RateScoreDto? = null,
    @SerializedName("updated_at") val updatedAt: Long? = 0,
    @SerializedName("next_poll") val nextPoll: Int? = 30
)
