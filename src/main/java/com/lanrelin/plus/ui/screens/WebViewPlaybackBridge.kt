package com.lanrelin.plus.ui.screens

import android.webkit.JavascriptInterface

/**
 * The "lanrelinPlayback" interface of an embed player's WebView: the page reports its video's
 * current time, the bridge keeps the latest position and hands it on when flushed.
 */
class WebViewPlaybackBridge(
    private val resumePositionMs: Long,
    private val onTimeUpdate: (Long) -> Unit
) {
    @Volatile private var positionMs: Long = resumePositionMs
    @Volatile private var reportedMs: Long = -1L

    @JavascriptInterface
    fun onTimeUpdate(seconds: Double) {
        if (seconds.isNaN() || seconds <= 0.0) return
        positionMs = (seconds * 1000).toLong()
        // Reported every 10 s of playback at most; flush() reports the rest.
        if (reportedMs < 0 || kotlin.math.abs(positionMs - reportedMs) >= 10_000L) flush()
    }

    fun latestPositionMs(): Long = positionMs

    fun flush() {
        if (positionMs == reportedMs) return
        reportedMs = positionMs
        onTimeUpdate(positionMs)
    }
}

/** Seeks the page's first video to the saved position once, then reports its time to the bridge. */
fun playbackTrackingScript(resumePositionMs: Long): String = """
    (function() {
      if (window.__lanrelinTracking) return; window.__lanrelinTracking = true;
      var resume = ${resumePositionMs / 1000.0}, seeked = false;
      setInterval(function() {
        var v = document.querySelector('video'); if (!v) return;
        if (!seeked && resume > 1 && v.readyState > 0) { seeked = true; if (v.currentTime < resume) v.currentTime = resume; }
        if (window.lanrelinPlayback && !v.paused) window.lanrelinPlayback.onTimeUpdate(v.currentTime);
      }, 2000);
    })();
""".trimIndent()

/** The embed URL with the start time the embed hosts read (`t`, in seconds); the native Clean HD source takes none. */
fun playbackUrlWithResume(url: String, sourceId: String, resumePositionMs: Long?): String {
    val seconds = (resumePositionMs ?: 0L) / 1000
    if (seconds <= 0 || url.isBlank() || sourceId == "server0_clean") return url
    return url + (if ('?' in url) "&" else "?") + "t=$seconds"
}
