/*
 * Describes one provider entry; Gson maps the snake_case JSON keys onto these properties, and
 * absent keys stay null.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class WatchProvider(
    @SerializedName("provider_id") val providerId: Int? = null,
    @SerializedName("provider_name") val providerName: String? = null,
    @SerializedName("logo_path") val logoPath: String? = null
)
