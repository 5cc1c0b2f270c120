/*
 * Shows a full-screen gate for one ad URL. Before watching, AdGateButtons offers to watch or skip,
 * using the user's point balance. After Watch, a header Close button appears and a WebView shows
 * the resolved page. Two effects keyed on adUrl feed the screen: one resolves the URL on the IO
 * dispatcher into resolvedUrl and isLoadingAd, and the other fetches the balance for a logged-in
 * user. Close and a completed skip both end the overlay through viewModel.closeNativeAd.
 */
package com.lanrelin.plus.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanrelin.plus.data.RewardsRepository
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.ui.components.AdGateButtons
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.closeNativeAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The interstitial NativeAdController put in uiState.nativeAdUrl: watch the ad page, or spend a point to skip it. */
@Composable
internal fun NativeAdOverlay(viewModel: MainViewModel, adUrl: String) {
    // A blank URL draws nothing, and none of the state or effects below are created.
    if (adUrl.isBlank()) return
    // These three are keyed on adUrl, so a new ad starts over as unresolved, loading and not yet
    // watched. Balance below has no key and keeps its last value.
    val resolvedUrl = remember(adUrl) { mutableStateOf("") }
    val isLoadingAd = remember(adUrl) { mutableStateOf(true) }
    val watching = remember(adUrl) { mutableStateOf(false) }
    val balance = remember { mutableIntStateOf(0) }
    // ResolveAdUrlAction is handed the two states that the WebView branch reads. Running it on
    // Dispatchers.IO keeps its work off the main thread.
    LaunchedEffect(adUrl) { withContext(Dispatchers.IO) { ResolveAdUrlAction(adUrl, resolvedUrl, isLoadingAd)() } }
    // The balance is fetched only for a logged-in user. Otherwise, or when getState fails, balance
    // keeps 0.
    LaunchedEffect(adUrl) { if (UserDataStore.isLoggedIn) RewardsRepository().getState().onSuccess { balance.intValue = it.balance } }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ADS", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                if (watching.value) TextButton(onClick = { viewModel.closeNativeAd() }) { Text("Close") }
            }
            if (!watching.value) {
                // Watching only flips local state, while a completed skip closes the whole
                // overlay.
                AdGateButtons(balance.intValue, "interstitial", onWatch = { watching.value = true }, onSkipped = { viewModel.closeNativeAd() })
            } else Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // The spinner shows until isLoadingAd turns false. The update lambda reads
                // resolvedUrl, so the page loads again whenever that value changes.
                if (isLoadingAd.value) CircularProgressIndicator()
                else AndroidView(
                    factory = { WebView(it).apply { settings.javaScriptEnabled = true; webViewClient = WebViewClient() } },
                    modifier = Modifier.fillMaxSize(),
                    update = { it.loadUrl(stubUrl(resolvedUrl.value)) }
                )
            }
        }
    }
}
