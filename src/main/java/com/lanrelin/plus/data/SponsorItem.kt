/*
 * Sponsor entry decoded by Gson; every field has a default, so JSON keys that are absent keep
 * empty strings or the green badge color.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class SponsorItem(
    val id: String = "",
    val name: String = "",
    val subtitle: String = "",
    val url: String = "",
    val logo: String = "",
    @SerializedName("verification_badge_color")
    val verificationBadgeColor: String = "#00FF88"
)
