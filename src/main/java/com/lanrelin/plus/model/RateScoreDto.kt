/*
 * Holds both team scores from the score field of a rate response.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Typed Any, so Gson reads numeric scores as Double and text as String.
 */
data class RateScoreDto(
    @SerializedName("team1") val team1: Any? = null,
    @SerializedName("team2") val team2: Any? = null
)
