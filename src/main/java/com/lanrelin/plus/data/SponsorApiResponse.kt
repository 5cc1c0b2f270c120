/*
 * Gson response wrapper whose status and sponsor list are both optional.
 */
package com.lanrelin.plus.data

internal data class SponsorApiResponse(
    val status: String? = null,
    val sponsors: List<SponsorItem>? = null
)
