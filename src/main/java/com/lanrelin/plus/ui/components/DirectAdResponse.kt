package com.lanrelin.plus.ui.components

/** The ads.php reply the banner reads: whether ads are on, the links to show and their cooldown. */
data class DirectAdResponse(
    val enabled: Boolean = false,
    val ad_links: List<String>? = null,
    val settings: AdSettings? = null
)
