/*
 * Defines the contract for browser-based resolvers, so implementers need only supply
 * resolve(request) and evaluateJavascript.
 */
package com.lanrelin.plus.core.browser

interface BrowserResolver {
    suspend fun resolve(request: BrowserResolveRequest): BrowserResolveResult

    suspend fun resolve(
        url: String,
        timeoutMs: Long = 20_000L
    ): BrowserResolveResult {
        // Builds a request with just url and timeout, so every other option keeps its default.
        return resolve(
            BrowserResolveRequest(
                url = url,
                timeoutMs = timeoutMs
            )
        )
    }

    suspend fun evaluateJavascript(
        url: String,
        script: String,
        timeoutMs: Long = 15_000L
    ): String
}
