/*
 * Records one match event with its minute, type, team, player and detail, all optional strings;
 * min stays text, like MatchDto.minute.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class MatchEventDto(
    @SerializedName("min") val min: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("team") val team: String? = null,
    @SerializedName("player") val player: String? = null,
    @SerializedName("detail") val detail: String? = null
)
