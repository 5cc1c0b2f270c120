package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Tek bir spor kaydi ve ona ait ligler
 */
data class SportDto(
    @SerializedName("key") val key: String,
    @SerializedName("name") val name: String,
    @SerializedName("leagues") val leagues: List<LeagueDto>? = null
)
