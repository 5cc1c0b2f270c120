package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * The crowd vote of one match, as vote.php returns it for both reading and casting.
 */
data class VoteResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("myPick") val myPick: String? = null,
    @SerializedName("percents") val percents: VotePercentsDto? = null,
    @SerializedName("total") val total: Int = 0
)

data class VotePercentsDto(
    @SerializedName("team1") val team1: Int = 0,
    @SerializedName("draw") val draw: Int = 0,
    @SerializedName("team2") val team2: Int = 0
)
