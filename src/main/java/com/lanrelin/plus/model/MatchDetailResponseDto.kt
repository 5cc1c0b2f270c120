/*
 * Wraps one match from a detail response: ok flags success and data carries the match.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class MatchDetailResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("data") val data: MatchDto? = null
)
