/*
 * Describes one match as Gson parses it: its identifiers, sport and league labels, status and
 * timing, the two teams, venue, broadcast channel, event list and statistics.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-null, so every other field needs a null check before use. stats maps each key
 * string to a list of StatPairDto entries, and minute stays a string rather than a number.
 */
data class MatchDto(
    @SerializedName("id") val id: String,
    @SerializedName("source") val source: String? = null,
    @SerializedName("sport") val sport: String? = null,
    @SerializedName("sport_name") val sportName: String? = null,
    @SerializedName("league") val league: String? = null,
    @SerializedName("league_name") val leagueName: String? = null,
    @SerializedName("is_national") val isNational: Boolean? = false,
    @SerializedName("status") val status: String? = null,
    @SerializedName("kickoff") val kickoff: Long? = 0L,
    @SerializedName("minute") val minute: String? = null,
    @SerializedName("stage") val stage: String? = null,
    @SerializedName("group") val group: String? = null,
    @SerializedName("team1") val team1: TeamDto? = null,
    @SerializedName("team2") val team2: TeamDto? = null,
    @SerializedName("venue") val venue: String? = null,
    @SerializedName("channel") val channel: ChannelDto? = null,
    @SerializedName("events") val events: List<MatchEventDto>? = null,
    @SerializedName("stats") val stats: Map<String, List<StatPairDto>>? = null
)
