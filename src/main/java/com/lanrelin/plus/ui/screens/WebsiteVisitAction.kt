package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.UserDataStore

/**
 * Direct website visit action - records the visit and loads the URL.
 */
internal class WebsiteVisitAction(
    private val siteDomain: String,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        val finalUrl = if (siteDomain.startsWith("http://") || siteDomain.startsWith("https://")) {
            siteDomain
        } else {
            "https://$siteDomain"
        }
        // Records the normalized URL, before navigation.
        UserDataStore.recordWebsiteVisit(finalUrl)
        onNavigate(finalUrl)
    }
}
