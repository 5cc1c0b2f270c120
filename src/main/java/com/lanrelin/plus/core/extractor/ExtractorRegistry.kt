package com.lanrelin.plus.core.extractor

import com.lanrelin.plus.core.model.StreamSource
import com.lanrelin.plus.core.util.parallelMapIsolated

/**
 * Registry that manages all available extractors.
 * Matches an embed URL to the appropriate extractors.
 */
object ExtractorRegistry {

    /**
     * After init, every read and write of this list holds its own lock.
     */
    private val extractors = mutableListOf<ExtractorApi>()

    /** Default extractors shipped with Lanrelin. */
    private fun registerDefaultExtractors() {
        extractors.add(StreamTapeExtractor())
        extractors.add(FilemoonExtractor())
    }

    /**
     * Runs once, on first access, so the defaults exist before any register call.
     */
    init {
        registerDefaultExtractors()
    }

    /**
     * Registers an additional extractor, skipping it if one with the same name exists.
     */
    fun register(extractor: ExtractorApi) {
        synchronized(extractors) {
            // The first extractor with a given name wins. Replacing a default needs unregister
            // first.
            if (extractors.any { it.name.equals(extractor.name, ignoreCase = true) }) return
            extractors.add(extractor)
        }
    }

    /** Removes an extractor by name. */
    fun unregister(name: String): Boolean {
        synchronized(extractors) {
            return extractors.removeAll { it.name.equals(name, ignoreCase = true) }
        }
    }

    /** Returns a snapshot list of all registered extractors. */
    fun getAllExtractors(): List<ExtractorApi> {
        synchronized(extractors) { return extractors.toList() }
    }

    /** Restores default extractors and clears custom ones. */
    fun reset() {
        synchronized(extractors) {
            // Clearing and re-adding under one lock means readers never see an empty list.
            extractors.clear()
            registerDefaultExtractors()
        }
    }

    /**
     * Runs every extractor matching the given URL in parallel and merges their sources.
     * Returns an empty list if no extractor matches; a failing extractor contributes nothing.
     */
    suspend fun resolveUrl(
        url: String,
        referer: String? = null
    ): List<StreamSource> {
        // Filtering copies the list, so the extract calls run without holding the lock.
        val matched = synchronized(extractors) {
            extractors.filter { it.isHostFor(url) }
        }
        if (matched.isEmpty()) return emptyList()

        return matched.parallelMapIsolated(4000L) { extractor ->
            try {
                extractor.extract(url, referer)
            } catch (e: Exception) {
                // A throwing extractor adds no sources and does not drop the others' results.
                emptyList()
            }
        }.flatten()
    }
}
