/*
 * Cast member model for Gson; every field defaults, so absent JSON keys leave zero, empty or null
 * values.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class CastMember(
    val id: Int = 0,
    val name: String = "",
    @SerializedName("original_name") val originalName: String? = null,
    val character: String? = null,
    @SerializedName("profile_path") val profilePath: String? = null,
    val order: Int? = null
)
