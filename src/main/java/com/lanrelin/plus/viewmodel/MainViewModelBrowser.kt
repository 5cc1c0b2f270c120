package com.lanrelin.plus.viewmodel

import android.app.Application
import androidx.annotation.OptIn
import androidx.lifecycle.viewModelScope
import androidx.media3.common.util.UnstableApi
import com.lanrelin.plus.browser.download.DownloadInspector
import com.lanrelin.plus.data.DownloadFileInfo
import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.data.detectFileNameAndExtension
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Leaves the browser for [screen]; coming back, it shows [pageUrl], the page it showed, rather than the one it started on. */
fun MainViewModel.leaveBrowser(pageUrl: String, screen: Screen) {
    navigateTo(screen)
    _uiState.update { it.copy(backStack = it.backStack.dropLast(1) + Screen.WebView(pageUrl)) }
}

/**
 * A download the in-app browser was handed: the URL is probed (redirects, headers, first bytes), the
 * file's name and type are worked out from what it serves, and the download manager fetches it.
 */
@OptIn(UnstableApi::class)
fun MainViewModel.startBrowserDownload(
    url: String,
    userAgent: String,
    contentDisposition: String?,
    mimeType: String?,
    pageUrl: String,
    onQueued: (DownloadFileInfo) -> Unit = {}
) {
    viewModelScope.launch {
        val inspection = withContext(Dispatchers.IO) { DownloadInspector.inspect(url, userAgent, pageUrl) }
        val info = detectFileNameAndExtension(
            url = inspection.finalUrl,
            contentDisposition = inspection.contentDisposition ?: contentDisposition,
            mimeType = inspection.signatureMimeType ?: inspection.contentType ?: mimeType
        )
        val manager = LanreLinDownloadManager.get(getApplication<Application>())
        val id = "browser_${UUID.randomUUID()}"
        manager.queue(id, info.fileName, info.mimeType, null, DownloadMediaType.OTHER, pageUrl)
        manager.markResolved(id, inspection.finalUrl, info.mimeType, mapOf("User-Agent" to userAgent, "Referer" to pageUrl))
        onQueued(info)
    }
}
