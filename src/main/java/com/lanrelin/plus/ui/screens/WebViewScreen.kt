/*
 * A browser screen around one Android WebView kept in webViewRef. The address bar, suggestion and
 * history rows and shortcut chips all navigate through open. It syncs pageUrl, the field and the
 * media link before loading. When a page finishes, the WebView's client writes back the final url
 * and title. Files come from the download listener or from a media request seen while loading.
 * Both go to startBrowserDownload with the current page url. Menu actions that leave the screen
 * pass pageUrl to leaveBrowser.
 */
package com.lanrelin.plus.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NorthWest
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanrelin.plus.data.MediaStreamDetector
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.util.ExternalTabHelper
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.leaveBrowser
import com.lanrelin.plus.viewmodel.startBrowserDownload

/**
 * The in-app browser: an address bar that takes a URL or a search (with history and suggestions),
 * the saved shortcuts, bookmarks, site passwords, the "Not an ad" list, and downloads of what a page
 * hands over or plays.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(viewModel: MainViewModel, startUrl: String) {
    val context = LocalContext.current
    // Null until the factory builds the WebView and again after release, so every use goes through
    // a safe call.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // A TextFieldValue rather than a String, so the cursor and selection are kept while typing.
    val input = remember { mutableStateOf(TextFieldValue(startUrl)) }
    var pageUrl by remember { mutableStateOf(startUrl) }
    var pageTitle by remember { mutableStateOf("") }
    // True from the first keystroke until open runs. While it is set, the suggestions show and
    // finished pages do not overwrite the field.
    var editing by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var savingPassword by remember { mutableStateOf(false) }
    // The last downloadable media url seen on the current page. open clears it so a link from the
    // previous page does not carry over.
    var mediaUrl by remember { mutableStateOf<String?>(null) }
    val open: (String) -> Unit = { url ->
        pageUrl = url
        input.value = TextFieldValue(url)
        editing = false
        mediaUrl = null
        webViewRef.value?.loadUrl(url)
    }
    // Shared by the page's own download requests and the Download video button. The button has no
    // content disposition or MIME type, so it passes nulls.
    val download: (String, String, String?, String?) -> Unit = { url, userAgent, contentDisposition, mimeType ->
        viewModel.startBrowserDownload(url, userAgent, contentDisposition, mimeType, pageUrl) { info ->
            Toast.makeText(context, "Downloading ${info.fileName} (${info.mimeType})", Toast.LENGTH_SHORT).show()
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            // Go hands the raw field text and open to SuggestionNavigation and invokes the result
            // at once.
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it; editing = true },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search or type a URL") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { SuggestionNavigation(input.value.text, open)() })
            )
            val bookmarked = UserDataStore.isBookmarked(pageUrl)
            IconButton(onClick = { UserDataStore.toggleBookmark(pageTitle, pageUrl) }) {
                Icon(if (bookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder, if (bookmarked) "Remove bookmark" else "Bookmark")
            }
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "Browser menu") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each entry closes the menu before running its action, so an action that
                    // leaves the screen does not leave the menu open.
                    listOf(
                        "Bookmarks" to { viewModel.leaveBrowser(pageUrl, Screen.Bookmarks) },
                        "Add to shortcuts" to { UserDataStore.addCustomWebsite(pageUrl) },
                        "Shortcuts" to { viewModel.leaveBrowser(pageUrl, Screen.CustomWebsites) },
                        "Save password" to { savingPassword = true },
                        "Not an ad" to { UserDataStore.markAsNotAd(pageUrl) },
                        "Allowed sites" to { viewModel.leaveBrowser(pageUrl, Screen.AllowedDomains) }
                    ).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                    }
                }
            }
        }
        if (editing) {
            val query = input.value.text.trim()
            UserDataStore.getAutoFillUrlSuggestion(query)?.let { suggestion ->
                Text(suggestion, Modifier.fillMaxWidth().clickable(onClick = SuggestionNavigation(suggestion, open)).padding(12.dp))
            }
            // With an empty query every recent search contains "" and matches, so the first eight
            // are shown. A query of "abc" keeps only entries containing it, in any case.
            UserDataStore.recentWebSearches.filter { it.contains(query, ignoreCase = true) }.take(8).forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping a history row navigates to it. The arrow beside it passes the item
                    // and the field state to HistoryFillAction instead.
                    Text(item, Modifier.weight(1f).clickable(onClick = HistoryNavigation(item, open)).padding(12.dp))
                    IconButton(onClick = HistoryFillAction(item, input)) { Icon(Icons.Default.NorthWest, "Edit $item") }
                }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // toList gives items a list copy of the shortcuts.
            items(UserDataStore.customWebsites.toList()) { site ->
                Box(Modifier.clickable(onClick = WebsiteVisitAction(site, open))) {
                    SiteShortcutRow(site, UserDataStore.extractDomain(site))
                }
            }
        }
        if (savingPassword) {
            // These fields are remembered inside the branch, so they leave composition when the
            // form closes and start empty the next time it opens.
            var username by remember { mutableStateOf("") }
            var password by remember { mutableStateOf("") }
            Column(Modifier.padding(horizontal = 12.dp)) {
                Text("Save password for ${UserDataStore.extractDomain(pageUrl)}", color = MaterialTheme.colorScheme.onBackground)
                OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true)
                OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                Row {
                    TextButton(onClick = { UserDataStore.saveSitePassword(pageUrl, username, password); savingPassword = false }) { Text("Save") }
                    TextButton(onClick = { savingPassword = false }) { Text("Cancel") }
                }
            }
        }
        mediaUrl?.let { url ->
            TextButton(onClick = { download(url, webViewRef.value?.settings?.userAgentString.orEmpty(), null, null) }) { Text("Download video") }
        }
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Returning true keeps the WebView from loading the request, and false
                        // lets it load here.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                            ExternalTabHelper.launchExternalSocialTab(ctx, request.url)

                        // Keeps pageUrl and the title in step with redirects and in-page
                        // navigation. The field is rewritten only when the user is not typing.
                        override fun onPageFinished(view: WebView, url: String) {
                            pageUrl = url
                            pageTitle = view.title.orEmpty()
                            if (!editing) input.value = TextFieldValue(url)
                        }

                        @Deprecated("Also reached by the request form on every WebView version")
                        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                            // WebView calls this off the main thread, so the state write is posted
                            // to the view's thread. Returning null lets the request load normally.
                            if (MediaStreamDetector.isDownloadableMediaUrl(url)) view.post { mediaUrl = url }
                            return null
                        }
                    }
                    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ -> download(url, userAgent, contentDisposition, mimeType) }
                    // Stored before the first load so open and the Download video button can reach
                    // the view.
                    webViewRef.value = this
                    loadUrl(startUrl)
                }
            },
            onRelease = { it.destroy(); webViewRef.value = null },
            modifier = Modifier.fillMaxSize()
        )
    }
}
