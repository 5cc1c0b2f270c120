/*
 * Holds one side of a match as parsed by Gson and turns its loosely typed fields into display
 * text, with placeholders when data is missing.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class TeamDto(
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("short") val short: String? = null,
    @SerializedName("logo") val logo: String? = null,
    @SerializedName("flag") val flag: String? = null,
    @SerializedName("score") val score: Any? = null
) {
    /**
     * Gson decodes an untyped JSON number as Double, so 3.0 shows as "3" and 2.7 truncates to "2".
     */
    val displayScore: String
        get() = when (val value = score) {
            is Double -> value.toInt().toString()
            is Float -> value.toInt().toString()
            is Number -> value.toString()
            is String -> value
            else -> "0"
        }

    val displayName: String
        get() = when {
            // Takes the first usable of short, name and code: short "null" with name "Lions" gives
            // "Lions".
            short.isUsable() -> short
            name.isUsable() -> name
            code.isUsable() -> code
            else -> null
        }?.takeIf { it.isNotBlank() } ?: "Player"

    /**
     * Uses code whole, else the first three letters of short or name uppercased: no code with
     * short "lio" gives "LIO".
     */
    val displayCode: String
        get() = (code.takeIf { it.isUsable() }
            ?: short?.take(3)?.uppercase()
            ?: name?.take(3)?.uppercase())
            ?.takeIf { it.isNotBlank() }
            ?: "P"

    // The literal string "null" counts as missing.
    private fun String?.isUsable(): Boolean = !isNullOrBlank() && this != "null"
}
