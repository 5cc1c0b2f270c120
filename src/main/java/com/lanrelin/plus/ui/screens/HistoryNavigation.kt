/*
 * Resolves a history entry to a URL, records the entry as a web search, then hands the URL to
 * onNavigate.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.UserDataStore
import java.net.URLEncoder

/** Navigates to [historyItem] (trimmed), recording it as a search. */
internal class HistoryNavigation(
    private val historyItem: String,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val item = historyItem.trim()
        val searchUrl = if (item.startsWith("http://") || item.startsWith("https://")) item
            else if (item.contains(".") && item.none { it.isWhitespace() }) "https://$item"
            else "https://www.google.com/search?q=${URLEncoder.encode(item, "UTF-8")}"

        UserDataStore.recordWebSearch(historyItem)
        onNavigate(searchUrl)
    }
}
