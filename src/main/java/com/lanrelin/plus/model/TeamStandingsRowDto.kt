package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * One row of a standings table.
 */
data class TeamStandingsRowDto(
    @SerializedName("rank") val rank: Int? = null,
    @SerializedName("team") val team: StandingTeamInfoDto? = null,
    @SerializedName("played") val played: Int? = null,
    @SerializedName("won") val won: Int? = null,
    @SerializedName("drawn") val drawn: Int? = null,
    @SerializedName("lost") val lost: Int? = null,
    @SerializedName("goal_diff") val goalDiff: Int? = null,
    @SerializedName("points") val points: Int? = null
)
