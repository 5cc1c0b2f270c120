/*
 * Shows a fixed-height banner that polls the server for ad links and shows one in a WebView, with
 * an "ADS" tag in the top-right corner. AdWidgetBanner loops forever in a LaunchedEffect and calls
 * fetchAds each time. fetchAds launches its own coroutine, parses the JSON and reports a random
 * link and the settings through a callback. That callback writes Compose state, so a new link
 * reloads the WebView and the reported cooldown sets the pause between polls.
 */
package com.lanrelin.plus.ui.components

import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.stubUrl
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AdWidgetBanner(
    onAdClick: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // When the gate says no, nothing is composed and no polling starts.
    if (!FeatureGate.shouldShowAd()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var currentAdLink by remember { mutableStateOf<String?>(null) }
    // Poll interval in milliseconds, starting at 90000 (90 seconds), replaced by the server's
    // value once a response arrives.
    var cooldownMs by remember { mutableLongStateOf(90000L) }

    // The polling logic
    LaunchedEffect(Unit) {
        while (true) {
            // fetchAds returns as soon as it has launched its coroutine, so the loop goes straight
            // on to the delay without waiting for the response.
            fetchAds(scope) { link, settings ->
                currentAdLink = link
                // A response without a settings object falls back to 90000 ms.
                cooldownMs = settings?.cooldown_ms ?: 90000L
            }
            delay(cooldownMs)
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(250.dp)
            .background(Color.Black.copy(alpha = 0.1f), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // The WebView is created only once a first link has arrived; until then the box shows just
        // its tinted background and the label.
        if (currentAdLink != null) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW // Block mixed content
                    setBackgroundColor(0) // Transparent
                        webViewClient = object : WebViewClient() {
                            // A navigation with a readable URL goes to onAdClick, and returning
                            // true stops the WebView from loading it, so clicked links never
                            // replace the ad in the banner; a null URL returns false and the
                            // WebView handles it itself.
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val url = request?.url?.toString()
                                if (url != null) {
                                    onAdClick(url)
                                    return true
                                }
                                return false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { webView ->
                    webView.loadUrl(stubUrl(currentAdLink!!))
                }
            )
        }
        
        // Top-right label
        Surface(
            modifier = Modifier.align(Alignment.TopEnd),
            shape = RoundedCornerShape(bottomStart = 8.dp),
            color = Color.Black.copy(alpha = 0.6f)
        ) {
            Text(
                text = "ADS",
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }
    }
}

private fun fetchAds(
    scope: CoroutineScope,
    onResult: (String?, AdSettings?) -> Unit
) {
    scope.launch {
        try {
            val response = ApiClient.getAds()
            if (response != null) {
                val data = Gson().fromJson(response, DirectAdResponse::class.java)
                // A disabled response, or one with a null or empty ad_links list, skips the
                // callback, so the banner keeps the link and cooldown from the last good poll.
                if (data.enabled && !data.ad_links.isNullOrEmpty()) {
                    // Pick a random link
                    val randomLink = data.ad_links.random()
                    onResult(randomLink, data.settings)
                }
            }
        } catch (e: Exception) {
            // Network or JSON failures are only logged, and the polling loop keeps running.
            e.printStackTrace()
        }
    }
}
