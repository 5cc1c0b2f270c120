/*
 * JPG image data, with the JSON key image_url mapped to a nullable imageUrl.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class JikanJpg(
    @SerializedName("image_url") val imageUrl: String? = null
)
