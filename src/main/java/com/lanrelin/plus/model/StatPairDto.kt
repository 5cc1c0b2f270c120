/*
 * Holds a named statistic whose value arrives as text, never as a number.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class StatPairDto(
    @SerializedName("name") val name: String? = null,
    @SerializedName("value") val value: String? = null
)
