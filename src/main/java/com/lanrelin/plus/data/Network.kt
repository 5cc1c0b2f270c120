/*
 * Holds a network record read by Gson, mapping snake_case JSON keys and defaulting absent fields.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class Network(
    val id: Int = 0,
    val name: String = "",
    @SerializedName("logo_path") val logoPath: String? = null,
    @SerializedName("origin_country") val originCountry: String? = null
)
