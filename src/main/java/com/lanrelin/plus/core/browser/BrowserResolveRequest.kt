/*
 * Holds the immutable parameters for one browser resolve call. Only url is required; every other
 * field has a default, such as a 20,000 ms timeout and play-selector auto-clicking on.
 */
package com.lanrelin.plus.core.browser

data class BrowserResolveRequest(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val userAgent: String? = null,
    val timeoutMs: Long = 20_000L,
    val waitForSelector: String? = null,
    val waitForText: String? = null,
    val urlSniffRegex: Regex? = null,
    val evaluateJsAfterLoad: String? = null,
    val stopOnFirstMediaMatch: Boolean = false,
    val extraDelayAfterLoadMs: Long = 0L,
    val autoClickPlaySelectors: Boolean = true,
    val autoClickServers: Boolean = false
)
