/*
 * Gson-mapped company record whose snake_case logo and country JSON keys fill nullable fields.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ProductionCompany(
    val id: Int = 0,
    val name: String = "",
    @SerializedName("logo_path") val logoPath: String? = null,
    @SerializedName("origin_country") val originCountry: String? = null
)
