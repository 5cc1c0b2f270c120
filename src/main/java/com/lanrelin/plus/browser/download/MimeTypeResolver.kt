/*
 * Picks a download's MIME type by trying, in order, the given type, the type its file extension
 * maps to, and the fallback type. It keeps the first one that is specific, and falls back to
 * application/octet-stream.
 */
package com.lanrelin.plus.browser.download

import android.webkit.MimeTypeMap
import java.net.URLConnection

/** The MIME type of a download: a specific given type, else the one its file name implies. */
object MimeTypeResolver {
    /**
     * These say only "some bytes", so a source giving one of them is passed over.
     */
    private val GENERIC = setOf("application/octet-stream", "binary/octet-stream", "application/force-download", "application/download")

    /**
     * Drops parameters and case: "Video/MP4; charset=x" gives "video/mp4", while a blank or
     * generic type gives null.
     */
    private fun specific(mimeType: String?): String? =
        mimeType?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it.isNotBlank() && it !in GENERIC }

    fun resolve(fileName: String?, mimeType: String?, fallbackMimeType: String?): String {
        // For "a.tar.GZ" this gives "gz", and for a name with no dot it gives "".
        val ext = fileName?.substringAfterLast('.', "")?.lowercase().orEmpty()
        val byName = ext.takeIf { FilenameResolver.hasExtension(fileName) }?.let {
            // The JDK guess reads a file name, hence the "file." prefix.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) ?: URLConnection.guessContentTypeFromName("file.$it")
        }
        return specific(mimeType) ?: specific(byName) ?: specific(fallbackMimeType) ?: "application/octet-stream"
    }
}
