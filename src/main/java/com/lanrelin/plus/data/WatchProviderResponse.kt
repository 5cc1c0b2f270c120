/*
 * Holds provider groups keyed by string; a JSON null for results overrides the empty-map default.
 */
package com.lanrelin.plus.data

data class WatchProviderResponse(
    val results: Map<String, WatchProviderRegion>? = emptyMap()
)
