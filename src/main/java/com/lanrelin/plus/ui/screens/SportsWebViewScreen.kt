/*
 * Shows any sports URL in an embedded WebView under the shared top bar, which shows the URL itself
 * when no title is given.
 */
package com.lanrelin.plus.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.viewmodel.MainViewModel

/** A match stream, highlight or news story in an in-app web view under a top bar with its title. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SportsWebViewScreen(viewModel: MainViewModel, url: String, title: String?) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SportsTopBar(viewModel, sportsTitle(title ?: url))
        // The WebView is built once in factory, so a new url on recomposition does not reload it;
        // onRelease destroys it when it leaves composition.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // JavaScript, DOM storage and playback without a user gesture are switched on
                    // so embedded players can run and start.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    // A plain WebViewClient keeps link taps loading inside this view instead of
                    // handing them to a browser.
                    webViewClient = WebViewClient()
                    loadUrl(stubUrl(url))
                }
            },
            onRelease = { it.destroy() },
            modifier = Modifier.fillMaxSize()
        )
    }
}
