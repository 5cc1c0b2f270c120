/*
 * Gson parses the sports catalog reply into this; a missing key leaves ok false and sports null.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

data class SportsCatalogResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("sports") val sports: List<SportDto>? = null
)
