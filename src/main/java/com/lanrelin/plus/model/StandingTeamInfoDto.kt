/*
 * Holds a team's identity for standings rows, parsed by Gson; each field stays null when its key
 * is absent.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class StandingTeamInfoDto(
    @SerializedName("id") val id: String? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("logo") val logo: String? = null
)
