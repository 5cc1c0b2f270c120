package com.lanrelin.plus.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens social/external URLs outside the app's WebView: custom-tab domains in a Chrome Custom Tab,
 * external-app domains and social schemes via an ACTION_VIEW intent.
 */
object ExternalTabHelper {

    // Domains opened in a Chrome Custom Tab
    private val customTabOnlyDomains = listOf("cbtab.lanrelin.")

    // Domains that are always handed to an external app/browser
    private val forceExternalAppDomains = listOf(
        "ex.lanrelin.",
        "update.lanrelin.",
        "facebook.com", "fb.com", "fb.watch", "fb.me", "m.facebook.com", "messenger.com",
        "telegram.org", "t.me", "telegram.me", "tg.me",
        "whatsapp.com", "wa.me", "api.whatsapp.com",
        "youtube.com", "youtu.be", "m.youtube.com",
        "tiktok.com", "vm.tiktok.com", "vt.tiktok.com",
        "twitter.com", "x.com", "t.co",
        "instagram.com", "instagr.am",
        "discord.com", "discord.gg",
        "reddit.com", "redd.it",
        "pinterest.com", "pin.it",
        "linkedin.com",
        "snapchat.com",
        "twitch.tv",
        "kick.com",
        "rumble.com",
        "vimeo.com",
        "excbt.", "cbtex.", "externalcbt.", "cbtexternal."
    )

    // URI schemes that should be opened externally
    private val socialSchemes = listOf(
        "tg", "whatsapp", "intent",
        "fb", "youtube", "twitter", "instagram"
    )

    fun isCustomTabUri(uri: Uri): Boolean {
        // A URI with no host becomes "", which matches no domain entry.
        val host = uri.host?.lowercase() ?: ""
        return customTabOnlyDomains.any { host.contains(it) }
    }

    fun isExternalAppUri(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: ""
        val scheme = uri.scheme?.lowercase() ?: ""
        // Schemes are checked first, so links like "tg:" go external even without a host.
        if (scheme in socialSchemes) return true
        // Entries ending in a dot match at a label boundary; the rest match the host itself
        // or one of its subdomains.
        return forceExternalAppDomains.any { domain ->
            if (domain.endsWith(".")) host.startsWith(domain) || host.contains(".$domain")
            else host == domain || host.endsWith(".$domain")
        }
    }

    fun launchExternalSocialTab(context: Context, uri: Uri): Boolean {
        // Custom-tab domains win: a host matching both lists opens in a tab.
        return if (isCustomTabUri(uri)) {
            try {
                val builder = CustomTabsIntent.Builder()
                    .setShowTitle(true)
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(context, uri)
                true
            } catch (_: Exception) {
                // If the custom tab cannot launch, fall back to a plain ACTION_VIEW intent.
                launchExternalBrowser(context, uri)
            }
        } else if (isExternalAppUri(uri)) {
            launchExternalBrowser(context, uri)
        } else {
            // False tells the caller this URI was not handled here.
            false
        }
    }

    fun launchExternalBrowser(context: Context, uri: Uri): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK lets this start from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
