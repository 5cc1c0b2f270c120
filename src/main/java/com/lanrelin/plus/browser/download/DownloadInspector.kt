/*
 * Probes a download URL to learn where it finally lands, its filename header, content type and
 * size, and, for GET, a MIME type sniffed from the first bytes. `inspect` sends HEAD first and
 * falls back to a ranged GET when HEAD gives no filename, a missing or vague type, or a non-2xx
 * status. `request` follows redirects by hand, one connection per hop. It sends cookies from the
 * shared WebView `CookieManager`, stores each hop's Set-Cookie back into it, and uses the previous
 * hop as the Referer. `readSignature` and `detectSignature` turn up to 32 body bytes into a MIME
 * type.
 */
package com.lanrelin.plus.browser.download

import android.webkit.CookieManager
import com.lanrelin.plus.data.stubUrl
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object DownloadInspector {
    /**
     * The loop runs MAX_REDIRECTS + 1 times, so the first request plus up to 10 followed redirects
     * fit, and an 11th redirect response ends at the throw.
     */
    private const val MAX_REDIRECTS = 10

    fun inspect(
        originalUrl: String,
        userAgent: String,
        referer: String?,
    ): DownloadInspection {
        return try {
            val headProbe = request(originalUrl, "HEAD", userAgent, referer)
            // Parameters are cut and case dropped, so "Application/JSON; charset=utf-8" becomes
            // "application/json" and counts as a vague type.
            val headContentType = headProbe.contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase()
            // HEAD is only trusted when it names the file and reports a specific type.
            val needsGet = headProbe.contentDisposition.isNullOrBlank() ||
                headContentType in setOf(null, "application/octet-stream", "application/json")
            // Good headers alone are not enough: a HEAD answered with, say, 405 still falls
            // through to GET.
            if (!needsGet && headProbe.status in 200..299) return headProbe.toInspection()

            // The GET result is returned whatever its status.
            request(originalUrl, "GET", userAgent, referer).toInspection()
        } catch (e: Exception) {
            // Any failure in either probe, including too many redirects or a malformed Location,
            // collapses to an unknown result at the original URL with length -1.
            DownloadInspection(
                finalUrl = originalUrl,
                contentDisposition = null,
                contentType = null,
                contentLength = -1L,
            )
        }
    }

    private fun request(
        startUrl: String,
        method: String,
        userAgent: String,
        referer: String?,
    ): ProbeResult {
        var currentUrl = startUrl
        var currentReferer = referer
        repeat(MAX_REDIRECTS + 1) {
            val connection = URL(stubUrl(currentUrl)).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    // Redirects are followed by hand so each hop gets its own Cookie and Referer,
                    // its Set-Cookie is stored, and finalUrl records the last hop.
                    instanceFollowRedirects = false
                    requestMethod = method
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("User-Agent", userAgent)
                    setRequestProperty("Accept", "*/*")
                    // Asking for no content coding means the sniffed bytes are the file's own
                    // rather than a compressed stream.
                    setRequestProperty("Accept-Encoding", "identity")
                    if (!currentReferer.isNullOrBlank()) setRequestProperty("Referer", currentReferer)
                    // If the cookie lookup throws or finds nothing, the request goes without
                    // cookies.
                    runCatching { CookieManager.getInstance().getCookie(currentUrl) }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { setRequestProperty("Cookie", it) }
                    // Only the first bytes are needed to sniff the file signature.
                    if (method == "GET") setRequestProperty("Range", "bytes=0-31")
                }
                // Reading responseCode is what sends the request.
                val status = connection.responseCode
                // Cookies from every hop, redirects included, are saved under the URL that set
                // them, so later hops can send them; failures here are ignored.
                runCatching {
                    connection.headerFields
                        .filterKeys { it.equals("Set-Cookie", true) }
                        .values
                        .filterNotNull()
                        .flatten()
                        .forEach { CookieManager.getInstance().setCookie(currentUrl, it) }
                    CookieManager.getInstance().flush()
                }
                if (status in listOf(301, 302, 303, 307, 308)) {
                    // A redirect with no Location is returned as is, with no headers; `inspect`
                    // then tries GET, or returns it if it came from GET.
                    val location = connection.getHeaderField("Location") ?: return ProbeResult(
                        finalUrl = currentUrl,
                        status = status,
                        contentDisposition = null,
                        contentType = null,
                        contentLength = -1L,
                        signatureMimeType = null,
                    )
                    currentReferer = currentUrl
                    currentUrl = URI(currentUrl).resolve(location).toString()
                    // Moves on to the next loop pass; the finally block still disconnects this
                    // hop.
                    return@repeat
                }
                val signature = if (method == "GET" && status in 200..299) {
                    readSignature(connection)
                } else null
                return ProbeResult(
                    finalUrl = currentUrl,
                    status = status,
                    contentDisposition = connection.getHeaderField("Content-Disposition"),
                    contentType = connection.getHeaderField("Content-Type"),
                    contentLength = if (status == 206) {
                        connection.getHeaderField("Content-Range")
                            ?.substringAfterLast('/')
                            ?.trim()
                            ?.toLongOrNull() ?: -1L
                    } else {
                        connection.getHeaderFieldLong("Content-Length", -1L)
                    },
                    signatureMimeType = signature,
                )
            } finally {
                connection.disconnect()
            }
        }
        // Reached only when all 11 responses were redirects; `inspect` catches it.
        throw IllegalStateException("Too many redirects")
    }

    private fun readSignature(connection: HttpURLConnection): String? {
        // An error while opening the body stream yields no signature rather than failing the
        // probe.
        val stream = try {
            connection.inputStream
        } catch (e: Exception) {
            null
        } ?: return null
        return stream.use { input ->
            val buffer = ByteArray(32)
            // One read may return fewer than 32 bytes; only those are checked, and an empty or
            // ended stream gives null.
            val read = input.read(buffer)
            if (read <= 0) null else detectSignature(buffer.copyOf(read))
        }
    }

    private fun detectSignature(bytes: ByteArray): String? {
        // Masking with 0xff lets signed bytes compare to the unsigned values; a buffer shorter
        // than the pattern never matches.
        fun matches(vararg values: Int): Boolean =
            bytes.size >= values.size &&
                values.indices.all { index -> bytes[index].toInt() and 0xff == values[index] }
        return when {
            matches(0x25, 0x50, 0x44, 0x46) -> "application/pdf"
            matches(0x89, 0x50, 0x4e, 0x47) -> "image/png"
            matches(0xff, 0xd8, 0xff) -> "image/jpeg"
            matches(0x47, 0x49, 0x46, 0x38) -> "image/gif"
            matches(0x50, 0x4b, 0x03, 0x04) -> "application/zip"
            matches(0x52, 0x61, 0x72, 0x21) -> "application/vnd.rar"
            matches(0x37, 0x7a, 0xbc, 0xaf) -> "application/x-7z-compressed"
            matches(0x1f, 0x8b) -> "application/gzip"
            // Any body with "ftyp" at bytes 4 to 7 and at least 12 bytes read is reported as
            // video/mp4.
            bytes.size >= 12 && String(bytes, 4, 4, Charsets.UTF_8) == "ftyp" -> "video/mp4"
            else -> {
                // The text check ignores leading whitespace and case, so "  <HTML>" gives
                // text/html.
                val text = String(bytes, Charsets.UTF_8).trimStart().lowercase()
                when {
                    text.startsWith("<!doctype html") ||
                        text.startsWith("<html") ||
                        text.startsWith("<head") -> "text/html"
                    // JSON is judged only by its first non-space character.
                    text.startsWith("{") || text.startsWith("[") -> "application/json"
                    else -> null
                }
            }
        }
    }

    private data class ProbeResult(
        val finalUrl: String,
        val status: Int,
        val contentDisposition: String?,
        val contentType: String?,
        val contentLength: Long,
        val signatureMimeType: String?,
    ) {
        fun toInspection(): DownloadInspection = DownloadInspection(
            finalUrl = finalUrl,
            contentDisposition = contentDisposition,
            contentType = contentType,
            contentLength = contentLength,
            signatureMimeType = signatureMimeType,
        )
    }
}
