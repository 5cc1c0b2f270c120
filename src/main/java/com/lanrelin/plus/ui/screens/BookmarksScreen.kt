/*
 * Two list screens over UserDataStore: saved bookmarks and the "not an ad" allow list, each under
 * the shared sports top bar. Both read the store's collections and copy them with toList for the
 * lazy list. A bookmark tap runs BookmarkOpenUrlAction built around viewModel::openWebView, and
 * the allow list drops an entry through removeWhitelistedNotAd.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.viewmodel.MainViewModel

/** The browser's bookmarks: a tap opens the page in the in-app browser. */
@Composable
fun BookmarksScreen(viewModel: MainViewModel) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SportsTopBar(viewModel, sportsTitle("Bookmarks"))
        // The message sits above the still-present, empty list rather than replacing it.
        if (UserDataStore.bookmarkedWebsites.isEmpty()) Text("No bookmarks yet.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onBackground)
        LazyColumn {
            // Keyed by URL, so each bookmarked URL must appear only once.
            items(UserDataStore.bookmarkedWebsites.toList(), key = { it.url }) { item ->
                Column(Modifier.fillMaxWidth().clickable(onClick = remember(item) { BookmarkOpenUrlAction(viewModel::openWebView, item) })) {
                    // The row receives the domain taken from the URL alongside the item itself.
                    BookmarkRow(item, UserDataStore.extractDomain(item.url))
                }
            }
        }
    }
}

/** The addresses marked "Not an ad" in the browser, each with a button that takes it off the list. */
@Composable
fun AllowedDomainsScreen(viewModel: MainViewModel) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SportsTopBar(viewModel, sportsTitle("Allowed sites"))
        LazyColumn {
            // No key is given, so rows are tracked by position and removing one shifts those below
            // it.
            items(UserDataStore.whitelistedAdUrls.toList()) { url ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(url, color = MaterialTheme.colorScheme.onBackground)
                    TextButton(onClick = { UserDataStore.removeWhitelistedNotAd(url) }) { Text("Remove") }
                }
            }
        }
    }
}
