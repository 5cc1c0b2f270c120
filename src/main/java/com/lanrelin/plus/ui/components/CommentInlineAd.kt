/*
 * Shows a 120dp ad card in a comment list: a WebView loads one randomly chosen ad link, with a
 * Visit chip in its top-right corner. It draws nothing until FeatureGate has refreshed and says
 * ads should show.
 */
package com.lanrelin.plus.ui.components

import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.stubUrl

/**
 * The inline ad in a comment list, for a user who sees ads: one of ads.php's links (FeatureGate), read once FeatureGate has
 * refreshed, as NativeAdController waits. Tapped links in the page and the "Visit" chip open outside the app.
 */
@Composable
fun CommentInlineAd(modifier: Modifier = Modifier) {
    val refreshed by FeatureGate.refreshComplete.collectAsStateWithLifecycle()
    // refreshComplete is collected as state, so the card appears on the first recomposition after
    // the refresh finishes.
    if (!refreshed || !FeatureGate.shouldShowAd()) return
    // remember has no key, so one link is picked each time the card enters composition and is kept
    // across recompositions. A null pick draws nothing.
    val adUrl = remember { FeatureGate.getRandomAdUrl() } ?: return
    val uriHandler = LocalUriHandler.current
    Box(modifier.fillMaxWidth().height(120.dp).background(Color.Black.copy(alpha = 0.1f), RoundedCornerShape(8.dp))) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    // 0 is fully transparent, which lets the box's 10% black rounded background
                    // show through.
                    setBackgroundColor(0)
                    webViewClient = CommentInlineAdWebViewClient(ctx)
                    // The page is loaded only in factory, and nothing reloads it on recomposition.
                    loadUrl(stubUrl(adUrl))
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // The chip opens adUrl as it is, not through stubUrl. runCatching drops the failure when
        // no app can open it.
        Surface(
            onClick = { runCatching { uriHandler.openUri(adUrl) } },
            modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.Black.copy(alpha = 0.6f),
            content = SharedUiLambdas.visitAdLinkLabel
        )
    }
}
