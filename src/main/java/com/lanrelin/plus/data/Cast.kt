/*
 * Cast entry with Gson mapping the JSON profile_path field to profilePath.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class Cast(
    val id: Int = 0,
    val name: String = "",
    val character: String = "",
    @SerializedName("profile_path") val profilePath: String? = null
)
