/*
 * Gson model for a drama's average rating and its rating count.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ShortDramaRating(
    @SerializedName("avg_rating")    val avgRating: Float,
    @SerializedName("total_ratings") val totalRatings: Int
)
