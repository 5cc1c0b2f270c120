/*
 * Fetches a StreamTape embed page through a DoH-resolving client and rebuilds the direct link from
 * its robotlink script. It returns that link as one StreamSource, or an empty list when the
 * request fails or the script isn't found.
 */
package com.lanrelin.plus.core.extractor

import com.lanrelin.plus.core.model.StreamSource
import com.lanrelin.plus.core.network.DohDns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * StreamTape embed pages write the video link into #robotlink from a quoted prefix and a second
 * quoted piece cut with substring(n) calls; the link is that prefix plus the cut piece.
 */
class StreamTapeExtractor : ExtractorApi {
    override val name = "StreamTape"
    override val mainUrl = "https://streamtape.com"
    /**
     * The Referer header is only sent when one is passed in.
     */
    override val requiresReferer = false

    private val client by lazy { DohDns.createOkHttpClient() }
    /**
     * Captures the quoted prefix, the quoted piece and the whole chain of .substring(n) calls.
     */
    private val linkRegex = Regex("""getElementById\('robotlink'\)\.innerHTML\s*=\s*'([^']*)'\s*\+\s*\('([^']*)'\)((?:\.substring\(\d+\))+)""")

    override fun isHostFor(url: String): Boolean =
        Regex("""^https?://(?:[^/]+\.)?(?:streamtape|streamta)\.[a-z]+/""", RegexOption.IGNORE_CASE).containsMatchIn(url)

    override suspend fun extract(embedUrl: String, referer: String?, headers: Map<String, String>): List<StreamSource> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(embedUrl)
        headers.forEach { (k, v) -> request.header(k, v) }
        referer?.let { request.header("Referer", it) }
        val html = client.newCall(request.build()).execute().use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
        val match = linkRegex.find(html) ?: return@withContext emptyList()
        val (prefix, piece, cuts) = match.destructured
        // Chained substring(n) calls each drop n leading characters, so the cuts add up:
        // .substring(1).substring(2) drops 3.
        val cut = Regex("""\d+""").findAll(cuts).sumOf { it.value.toInt() }
        // drop never throws, so a cut longer than the piece leaves just the prefix.
        val link = prefix + piece.drop(cut)
        listOf(
            StreamSource(
                url = if (link.startsWith("//")) "https:$link" else link,
                serverName = name,
                headers = mapOf("Referer" to embedUrl)
            )
        )
    }
}
