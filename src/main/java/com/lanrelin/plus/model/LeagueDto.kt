/*
 * Maps a league's key and display name from JSON through Gson.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class LeagueDto(
    @SerializedName("key") val key: String,
    @SerializedName("name") val name: String
)
