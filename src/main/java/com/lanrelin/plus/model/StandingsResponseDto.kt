/*
 * Holds the standings reply for one sport and league; data lists the league's groups and is null
 * when missing.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class StandingsResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("sport") val sport: String? = null,
    @SerializedName("league") val league: String? = null,
    @SerializedName("data") val data: List<LeagueStandingsGroupDto>? = null
)
