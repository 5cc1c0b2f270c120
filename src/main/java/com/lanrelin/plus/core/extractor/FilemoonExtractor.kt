package com.lanrelin.plus.core.extractor

import com.lanrelin.plus.core.model.StreamSource
import com.lanrelin.plus.core.network.DohDns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Filemoon embed pages carry the player set-up in a packed script (eval(function(p,a,c,k,e,d)...));
 * once unpacked, the HLS master playlist is the first `file:"...m3u8"` of its sources.
 */
class FilemoonExtractor : ExtractorApi {
    override val name = "Filemoon"
    override val mainUrl = "https://filemoon.sx"

    private val client by lazy { DohDns.createOkHttpClient() }
    private val packedRegex = Regex("""\}\('(.*)',\s*(\d+),\s*(\d+),\s*'(.*?)'\.split\('\|'\)""", RegexOption.DOT_MATCHES_ALL)
    private val fileRegex = Regex("""file\s*:\s*"([^"]+\.m3u8[^"]*)"""")
    private val digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

    override fun isHostFor(url: String): Boolean =
        Regex("""^https?://(?:[^/]+\.)?filemoon\.[a-z]+/""", RegexOption.IGNORE_CASE).containsMatchIn(url)

    override suspend fun extract(embedUrl: String, referer: String?, headers: Map<String, String>): List<StreamSource> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(embedUrl)
        headers.forEach { (k, v) -> request.header(k, v) }
        request.header("Referer", referer ?: mainUrl)
        val html = client.newCall(request.build()).execute().use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
        val script = packedRegex.find(html)?.let { unpack(it) } ?: html
        val master = fileRegex.find(script)?.groupValues?.get(1) ?: return@withContext emptyList()
        listOf(StreamSource(url = master, serverName = name, isM3u8 = true, headers = mapOf("Referer" to embedUrl)))
    }

    // Each word of the payload is a number in base `a` indexing the keyword list; an empty keyword keeps the word.
    private fun unpack(match: MatchResult): String {
        val (payload, radix, _, words) = match.destructured
        val keywords = words.split("|")
        val base = radix.toInt()
        return Regex("""\b\w+\b""").replace(payload.replace("\\'", "'")) { word ->
            val index = word.value.fold(0L) { acc, ch -> if (acc < 0 || digits.indexOf(ch) !in 0 until base) -1 else acc * base + digits.indexOf(ch) }
            keywords.getOrNull(index.toInt())?.ifEmpty { null } ?: word.value
        }
    }
}
