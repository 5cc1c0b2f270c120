/*
 * Groups standings rows under an optional name; teams holds TeamStandingsRowDto entries and may be
 * null.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class LeagueStandingsGroupDto(
    @SerializedName("name") val name: String? = null,
    @SerializedName("teams") val teams: List<TeamStandingsRowDto>? = null
)
