package com.lanrelin.plus.core.trailer

import com.lanrelin.plus.data.StubInterceptor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** The stream(s) a trailer plays from: one muxed URL, or a video URL with its own audio URL. */
data class TrailerPlaybackSource(val videoUrl: String, val audioUrl: String? = null)

/** One format of the page's streamingData, with what the ranking reads. */
internal data class StreamCandidate(
    val url: String,
    val mimeType: String,
    val ext: String,
    val priority: Int,
    val score: Int,
    val hasN: Boolean,
    val isDefaultAudioTrack: Boolean
)

/**
 * Reads a YouTube watch page (or a page that embeds the same player response) and picks a stream:
 * the page's ytInitialPlayerResponse lists the formats; ciphered ones (no plain url) are skipped.
 */
class InAppYouTubeExtractor(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(StubInterceptor).build()
) {
    suspend fun extractPlaybackSource(url: String): TrailerPlaybackSource? = TrailerExtractBlock(url, this, singleUrl = true).extract()

    // mp4 plays on every device, webm on most.
    internal fun containerPreference(ext: String): Int = when (ext) { "mp4", "m4a" -> 0; "webm" -> 1; else -> 2 }

    internal suspend fun extractPlaybackSourceInternal(url: String, singleUrl: Boolean): TrailerPlaybackSource? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).header("Accept-Language", "en-US,en").build()
        val html = client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null } ?: return@withContext null
        val data = playerResponse(html)?.optJSONObject("streamingData") ?: return@withContext null
        val muxed = candidates(data.optJSONArray("formats"))
        val adaptive = candidates(data.optJSONArray("adaptiveFormats"))
        val video = best(adaptive.filter { it.mimeType.startsWith("video/") })
        val audio = best(adaptive.filter { it.mimeType.startsWith("audio/") })
        when {
            singleUrl || video == null || audio == null -> best(muxed)?.let { TrailerPlaybackSource(it.url) }
            else -> TrailerPlaybackSource(video.url, audio.url)
        }
    }

    private fun best(list: List<StreamCandidate>): StreamCandidate? = list.sortedWith(
        compareBy<StreamCandidate> { if (it.isDefaultAudioTrack) 0 else 1 }
            .thenBy { it.priority }
            .thenBy { if (it.hasN) 1 else 0 }
            .thenByDescending { it.score }
            .thenBy { containerPreference(it.ext) }
    ).firstOrNull()

    private fun candidates(formats: JSONArray?): List<StreamCandidate> = (0 until (formats?.length() ?: 0)).mapNotNull { i ->
        val f = formats!!.optJSONObject(i) ?: return@mapNotNull null
        val url = f.optString("url").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val mime = f.optString("mimeType")
        val codecs = mime.substringAfter("codecs=", "").lowercase()
        StreamCandidate(
            url = url,
            mimeType = mime,
            ext = mime.substringAfter('/').substringBefore(';').trim().let { if (it == "mp4" && mime.startsWith("audio/")) "m4a" else it },
            // H.264/AAC decode everywhere; VP9/Opus on most; AV1 on few.
            priority = when { "avc1" in codecs || "mp4a" in codecs -> 0; "vp9" in codecs || "vp09" in codecs || "opus" in codecs -> 1; else -> 2 },
            score = if (mime.startsWith("audio/")) f.optInt("bitrate") / 1000 else f.optInt("height"),
            // A throttling "n" parameter needs the player's script to descramble; plain URLs play as they are.
            hasN = Regex("[?&]n=").containsMatchIn(url),
            isDefaultAudioTrack = f.optJSONObject("audioTrack")?.optBoolean("audioIsDefault", true) ?: true
        )
    }

    private fun playerResponse(html: String): JSONObject? {
        val at = html.indexOf("ytInitialPlayerResponse")
        if (at < 0) return null
        val start = html.indexOf('{', at)
        if (start < 0) return null
        return runCatching { JSONTokener(html.substring(start)).nextValue() as? JSONObject }.getOrNull()
    }

    private companion object {
        const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
    }
}
