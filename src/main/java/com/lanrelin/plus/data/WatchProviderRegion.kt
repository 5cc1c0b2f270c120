/*
 * Groups provider lists under flatrate, rent and buy plus a link; the lists default to empty but
 * stay nullable, since an explicit JSON null still overwrites them.
 */
package com.lanrelin.plus.data

data class WatchProviderRegion(
    val link: String? = null,
    val flatrate: List<WatchProvider>? = emptyList(),
    val rent: List<WatchProvider>? = emptyList(),
    val buy: List<WatchProvider>? = emptyList()
)
