package com.lanrelin.plus.data

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import com.lanrelin.plus.browser.download.FilenameResolver
import com.lanrelin.plus.browser.download.MimeTypeResolver

fun detectFileNameAndExtension(
    url: String,
    contentDisposition: String? = null,
    mimeType: String? = null,
    customName: String? = null
): DownloadFileInfo {
    // A non-blank custom name skips all resolution below; one that is blank after trimming counts
    // as no name.
    var rawName = customName?.trim() ?: ""
    var ext = ""

    if (rawName.isBlank()) {
        // Step 1: Resolve the filename from Content-Disposition and the URL
        rawName = FilenameResolver.resolve(contentDisposition, url, url)
        
        // If it's still generic, fall back to URLUtil's guess, then to the last path segment
        if (rawName.isBlank() || FilenameResolver.isGeneric(rawName)) {
            val urlUtilName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // These guesses, with any extension, are treated as no name at all.
            val urlUtilBase = urlUtilName.substringBeforeLast(".")
            if (urlUtilName.isNotBlank() && urlUtilBase != "downloadfile" && urlUtilBase != "unknown") {
                rawName = urlUtilName
            } else {
                val pathSeg = Uri.parse(url).lastPathSegment ?: ""
                // A segment without a dot gives no extension, so it is passed over.
                if (pathSeg.isNotBlank() && pathSeg.contains(".")) {
                    rawName = pathSeg
                } else {
                    // This name has no dot, so Step 6 always supplies its extension.
                    rawName = "File_${System.currentTimeMillis()}"
                }
            }
        }
    }

    // Decode characters if needed (e.g. %20 -> space)
    rawName = runCatching { android.net.Uri.decode(rawName) }.getOrDefault(rawName)

    // Step 2: Split into Base Name and Extension
    var baseName = rawName
    // Only the last dot splits: "a.b.mkv" gives base "a.b" and extension "mkv"; a trailing dot
    // gives an empty extension.
    if (baseName.contains(".")) {
        baseName = baseName.substringBeforeLast(".")
    }
    
    if (rawName.contains(".")) {
        ext = rawName.substringAfterLast(".").lowercase()
    }

    // Step 3: Sanitize Base Name against invalid Windows/Android characters (/ \ : * ? " < > |)
    var sanitizedBase = FilenameResolver.sanitize(baseName)
    // A null result falls back to replacing the invalid characters with spaces.
    if (sanitizedBase == null) {
        sanitizedBase = baseName.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim()
        if (sanitizedBase.isBlank()) {
            sanitizedBase = "Download_File"
        }
    }

    // Step 4: Resolve the MIME type from the name and the given MIME type
    var verifiedMime = MimeTypeResolver.resolve(rawName, mimeType, mimeType)
    
    // Step 5: Recognize media indicators for fallback
    val isMedia = verifiedMime.startsWith("video/") || 
                  verifiedMime.startsWith("audio/") ||
                  url.contains(".mp4", true) || 
                  url.contains(".mkv", true) ||
                  url.contains(".webm", true) ||
                  url.contains(".avi", true) ||
                  url.contains(".m3u8", true) ||
                  url.contains("opendrive.com", true) ||
                  url.contains("od.lk", true) ||
                  LanreLinDownloadManager.isDownloadableMediaUrl(url)

    // Step 6: If extension is missing or generic, auto-assign based on media status or MIME mapping
    if (ext.isBlank() || ext == "bin" || ext == "unknown" || ext == "json" || ext == "php" || ext == "html" || ext == "htm") {
        // Media always ends up as mp4 with video/mp4, even when the MIME type was audio.
        if (isMedia) {
            ext = "mp4"
            verifiedMime = "video/mp4"
        } else {
            val mimeExt = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(verifiedMime)
            // After this step the extension is never blank, so the final name always has one.
            ext = if (!mimeExt.isNullOrBlank()) {
                mimeExt.lowercase()
            } else {
                "mp4"
            }
        }
    }

    val finalFileName = "$sanitizedBase.$ext"

    return DownloadFileInfo(
        fileName = finalFileName,
        baseName = sanitizedBase,
        extension = ext,
        mimeType = verifiedMime,
        isMedia = isMedia
    )
}
