package com.lanrelin.plus.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.getMovieTvPlayerSources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Hosts a backup server page hands to another app: messengers and the store.
internal val backupExternalDomains = listOf("t.me", "telegram.me", "wa.me", "whatsapp.com", "play.google.com")

// Hosts opened in a Custom Tab when the user taps a link to them: sign-in and community pages.
internal val backupCustomTabDomains = listOf("accounts.google.com", "discord.com", "discord.gg")

// Hosts of the built-in servers' players, which a backup page may move between.
internal val backupVerifiedKeywords: List<String>
    get() = getMovieTvPlayerSources().mapNotNull { Uri.parse(it.movieUrl("0")).host?.lowercase()?.removePrefix("www.") }
        .filter { it.isNotBlank() }.distinct()

/**
 * A navigation to an ad (one of the app's ad URLs, or a page opened as a "#google_vignette") is never followed by
 * the WebView. When ads are due for this user, the app's vignette shows it with a 5 s countdown instead.
 */
internal fun handlePotentialAd(
    scope: CoroutineScope,
    adVignetteUrl: MutableState<String>,
    showAdVignette: MutableState<Boolean>,
    adTimer: MutableIntState,
    uri: Uri
): Boolean {
    val url = uri.toString()
    val isAd = uri.fragment == "google_vignette" ||
        FeatureGate.getAdUrlsList().any { url.substringBefore("?").startsWith(it.substringBefore("?")) }
    if (!isAd) return false
    if (!FeatureGate.shouldShowAd() || showAdVignette.value) return true
    adVignetteUrl.value = url
    showAdVignette.value = true
    adTimer.intValue = 5
    scope.launch {
        while (adTimer.intValue > 0) {
            delay(1000)
            adTimer.intValue--
        }
    }
    return true
}
