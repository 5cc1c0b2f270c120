/*
 * Decides for each page request in the subtitle web view whether the view may load it, handing
 * downloads to the rename dialog through shared Compose states. Download detection runs before the
 * host check, so a download link on an allowed host is captured, not loaded. The URL and file name
 * are written before the dialog flag, so the dialog sees both once shown.
 */
package com.lanrelin.plus.ui.components

import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.LanreLinDownloadManager

// Subtitle downloads open the rename dialog; navigation outside the subtitle hosts is blocked.
internal class SubtitleWebViewClient(
    private val title: String,
    private val pendingDownloadUrl: MutableState<String>,
    private val pendingDownloadFileName: MutableState<String>,
    private val showRenameSubtitleDialog: MutableState<Boolean>,
    private val showSubtitleCatModal: MutableState<Boolean>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url?.toString().orEmpty()
        // A missing or blank URL returns false, letting the web view load it normally.
        if (url.isBlank()) return false

        val lower = url.lowercase()
        // Each test is a substring match on the lowercased URL, so, for example, ".zip" anywhere
        // in the path or query counts as a download.
        val isSubtitleDownload = LanreLinDownloadManager.isSubtitleDownloadUrl(url) ||
            lower.contains(".srt") || lower.contains(".vtt") ||
            lower.contains(".zip") ||
            lower.contains("dl.subdl.com") ||
            lower.contains("subdl.com/dl/") ||
            lower.contains("subdl.com/subtitle/download") ||
            lower.contains("subdl.com/download/")

        if (isSubtitleDownload) {
            val suggestedName = URLUtil.guessFileName(url, null, null)
                .sanitizeSubFileName(title)

            pendingDownloadUrl.value = url
            pendingDownloadFileName.value = suggestedName
            showRenameSubtitleDialog.value = true
            showSubtitleCatModal.value = false
            return true
        }

        // Host matching is by substring, so a subdomain such as dl.subdl.com passes; returning
        // true stops the web view from loading.
        val host = request?.url?.host?.lowercase().orEmpty()
        val allowed = host.contains("subtitlecat.com") ||
            host.contains("opensubtitles.com") ||
            host.contains("opensubtitles.org") ||
            host.contains("subdl.com") ||
            host.contains("app-player.example")

        return !allowed
    }
}
