/*
 * Resolves a search suggestion to a URL, records the suggestion as a web search, then passes the
 * URL to onNavigate.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.UserDataStore
import java.net.URLEncoder

/** Navigates to [suggestion] (trimmed), recording it as a search. */
internal class SuggestionNavigation(
    private val suggestion: String,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sug = suggestion.trim()
        val searchUrl = if (sug.startsWith("http://") || sug.startsWith("https://")) {
            sug
        } else if (sug.contains(".") && sug.none { it.isWhitespace() }) {
            "https://$sug"
        } else {
            "https://www.google.com/search?q=${URLEncoder.encode(sug, "UTF-8")}"
        }
        // Record search to user history
        UserDataStore.recordWebSearch(suggestion)
        onNavigate(searchUrl)
    }
}
