/*
 * Chooses a filename for a download from its Content-Disposition header and its URLs. `resolve`
 * prefers a non-generic name from the header, then from the original URL, then from the final URL.
 * After those come any header name, any URL name, and finally "download_file". Every candidate
 * passes through `sanitize`, which keeps only the last path segment, removes unsafe characters and
 * caps the length.
 */
package com.lanrelin.plus.browser.download

import android.net.Uri

object FilenameResolver {
    /**
     * Entries are compared without their extension, so "file.json" acts like "file" and
     * "index.html" counts as generic.
     */
    private val genericNames = setOf(
        "download",
        "file",
        "file.json",
        "download.json",
        "response",
        "index",
        "api",
    )

    fun fromContentDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null

        // The encoded filename* form is tried first, with no charset or UTF-8 only; e.g.
        // filename*=UTF-8''r%C3%A9sum%C3%A9.pdf gives "résumé.pdf". If `sanitize` rejects it, the
        // plain forms are tried.
        Regex("""(?i)filename\*\s*=\s*(?:UTF-8|utf-8)?''([^;]+)""")
            .find(header)
            ?.groupValues
            ?.get(1)
            ?.let { encoded ->
                val decoded = Uri.decode(encoded.trim().trim('"', '\''))
                sanitize(decoded)?.let { return it }
            }

        Regex("""(?i)filename\s*=\s*"([^"]+)"""")
            .find(header)
            ?.groupValues
            ?.get(1)
            ?.let { value -> sanitize(value)?.let { return it } }

        // The unquoted form takes everything up to the next semicolon.
        Regex("""(?i)filename\s*=\s*([^;]+)""")
            .find(header)
            ?.groupValues
            ?.get(1)
            ?.let { value -> sanitize(value)?.let { return it } }

        return null
    }

    fun fromUrl(url: String): String? {
        return try {
            val uri = Uri.parse(url)
            val rawName = uri.encodedPath
                ?.substringAfterLast('/')
                ?.takeIf { it.isNotBlank() }
                ?: return null
            // Decoding after the split lets an encoded %2F become a slash, which `sanitize` then
            // cuts at.
            sanitize(Uri.decode(rawName))
        } catch (e: Exception) {
            null
        }
    }

    fun sanitize(value: String?): String? {
        if (value.isNullOrBlank()) return null

        val leaf = value.substringAfterLast('/')
            .substringAfterLast('\\')
            .trim()

        // Control characters are dropped and the characters <>:"|?* become underscores.
        val cleaned = leaf
            .replace(Regex("""[\u0000-\u001F\u007F]"""), "")
            .replace(Regex("""[<>:"|?*]"""), "_")

        if (cleaned.isBlank() || cleaned == "." || cleaned == "..") return null

        // Longer names keep the first 220 characters of the base plus an extension of up to 12,
        // e.g. a 300-character name ending ".pdf" becomes 224 characters.
        if (cleaned.length <= 240) return cleaned

        val extension = cleaned.substringAfterLast('.', missingDelimiterValue = "")
            .takeIf { it.isNotBlank() && it.length <= 12 }
        val baseName = if (extension != null) {
            cleaned.substringBeforeLast('.')
        } else {
            cleaned
        }
        val trimmedBase = baseName.take(220)
        return if (extension != null) "$trimmedBase.$extension" else trimmedBase
    }

    fun isGeneric(name: String?): Boolean {
        if (name.isNullOrBlank()) return true
        // Only the last extension is removed: "Download.JSON" is generic, "download.tar.gz" is
        // not.
        val normalized = name.substringBeforeLast('.', missingDelimiterValue = name)
            .lowercase()
        return genericNames.any { generic ->
            normalized == generic.substringBeforeLast('.', missingDelimiterValue = generic)
        }
    }

    fun hasExtension(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val extension = name.substringAfterLast('.', missingDelimiterValue = "")
        // "a.tar.gz" counts through "gz", while "a." and "a.b-c" do not.
        return extension.isNotBlank() && extension.length <= 12 && extension.matches(Regex("""[A-Za-z0-9]+"""))
    }

    fun resolve(
        contentDisposition: String?,
        originalUrl: String,
        finalUrl: String,
    ): String {
        val fromHeader = fromContentDisposition(contentDisposition)
        val fromOriginal = fromUrl(originalUrl)
        val fromFinal = fromUrl(finalUrl)

        return when {
            fromHeader != null && !isGeneric(fromHeader) -> fromHeader
            fromOriginal != null && !isGeneric(fromOriginal) -> fromOriginal
            fromFinal != null && !isGeneric(fromFinal) -> fromFinal
            fromHeader != null -> fromHeader
            else -> fromOriginal ?: fromFinal ?: "download_file"
        }
    }
}
