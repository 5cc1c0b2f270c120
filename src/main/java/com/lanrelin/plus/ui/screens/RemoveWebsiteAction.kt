package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.UserDataStore

/**
 * Removes a site from custom shortcuts.
 */
internal class RemoveWebsiteAction(
    private val siteDomain: String,
) : () -> Unit {
    override fun invoke() {
        // The domain is passed exactly as stored, without normalization.
        UserDataStore.removeCustomWebsite(siteDomain)
    }
}
