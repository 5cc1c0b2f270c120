package com.lanrelin.plus.core.extractor

import com.lanrelin.plus.core.model.StreamSource

/**
 * Base interface for stream extractors.
 */
interface ExtractorApi {
    /**
     * The registry compares names case-insensitively to skip duplicates and to unregister.
     */
    val name: String                          // Extractor name
    val mainUrl: String                       // Main URL of the provider
    /**
     * Defaults to true, so implementations that need no referer must override it.
     */
    val requiresReferer: Boolean get() = true // Whether referer is required

    /** Returns true if this extractor can handle the given URL. */
    fun isHostFor(url: String): Boolean

    /** Extracts stream sources from the given embed URL. */
    suspend fun extract(
        embedUrl: String,
        referer: String? = null,
        headers: Map<String, String> = emptyMap()
    ): List<StreamSource>
}
