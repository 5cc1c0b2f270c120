package com.lanrelin.plus.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.Locale

/**
 * Returns the VTT copy, or null if the source cannot be opened, is empty, or anything throws. Both
 * output files have fixed names, so each import overwrites the previous one.
 */
fun copyAndNormalizeSubtitleFile(context: Context, uri: Uri): File? {
    return try {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: File(uri.path ?: "").takeIf { it.exists() }?.inputStream()
            ?: return null

        val rawBytes = inputStream.use { it.readBytes() }
        if (rawBytes.isEmpty()) return null

        val rawContent = when {
            // UTF-16BE
            rawBytes.size >= 2 && rawBytes[0] == 0xFE.toByte() && rawBytes[1] == 0xFF.toByte() -> {
                // Skips the byte-order mark so it does not end up as a character at the start of
                // the text.
                String(rawBytes, 2, rawBytes.size - 2, Charsets.UTF_16BE)
            }
            // UTF-16LE
            rawBytes.size >= 2 && rawBytes[0] == 0xFF.toByte() && rawBytes[1] == 0xFE.toByte() -> {
                String(rawBytes, 2, rawBytes.size - 2, Charsets.UTF_16LE)
            }
            // UTF-8 with BOM
            rawBytes.size >= 3 && rawBytes[0] == 0xEF.toByte() && rawBytes[1] == 0xBB.toByte() && rawBytes[2] == 0xBF.toByte() -> {
                String(rawBytes, 3, rawBytes.size - 3, Charsets.UTF_8)
            }
            else -> {
                // Decode as UTF-8, falling back to ISO-8859-1 (Latin-1) if decoding throws
                runCatching { String(rawBytes, Charsets.UTF_8) }
                    .getOrElse { String(rawBytes, Charsets.ISO_8859_1) }
            }
        }

        // Normalize line endings to \n
        val normalizedContent = rawContent.replace("\r\n", "\n").replace("\r", "\n")

        // Write as a normalized UTF-8 file in the app's files directory
        val tempDir = File(context.filesDir, "subtitles")
        if (!tempDir.exists()) tempDir.mkdirs()
        val outFile = File(tempDir, "lanrelin_custom_imported.srt")
        outFile.writeText(normalizedContent, Charsets.UTF_8)
        
        // Also write an auto-converted VTT file alongside it
        val vttContent = if (normalizedContent.trimStart().startsWith("WEBVTT")) {
            normalizedContent
        } else {
            // Only HH:MM:SS,mmm timestamps with two-digit hours are converted to the WebVTT '.'
            // separator.
            val formatted = normalizedContent.replace(Regex("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})"), "$1.$2")
            "WEBVTT\n\n$formatted"
        }
        val outVttFile = File(tempDir, "lanrelin_custom_imported.vtt")
        outVttFile.writeText(vttContent, Charsets.UTF_8)

        // Return the VTT file
        outVttFile
    } catch (e: Exception) {
        Log.e("SubtitleImport", "Failed to normalize subtitle file", e)
        null
    }
}

fun saveAndPrepareLocalSubtitleFile(context: Context, mediaKey: String, uri: Uri): Uri {
    return try {
        val tempDir = File(context.filesDir, "subtitles")
        if (!tempDir.exists()) tempDir.mkdirs()

        val rawFileName = uri.lastPathSegment?.substringAfterLast('/') ?: "imported_subtitle.srt"
        val cleanedName = rawFileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // The "sub_<mediaKey>_" prefix is what getSavedLocalSubtitles filters on. Importing a file
        // with the same name overwrites it.
        val outFile = File(tempDir, "sub_${mediaKey}_$cleanedName")

        val inputStream = context.contentResolver.openInputStream(uri)
            ?: FileInputStream(File(uri.path ?: ""))
        FileOutputStream(outFile).use { outputStream ->
            inputStream.copyTo(outputStream)
        }

        Uri.fromFile(outFile)
    } catch (e: Exception) {
        // On any failure the caller gets the original URI back rather than a copy.
        uri
    }
}

fun getSavedLocalSubtitles(context: Context, mediaKey: String): List<File> {
    val directory = File(context.filesDir, "subtitles")
    if (!directory.exists()) return emptyList()

    // Newest first. Returns an empty list when the directory does not exist or cannot be listed.
    return directory.listFiles()
        ?.filter { file ->
            file.isFile && file.name.startsWith("sub_${mediaKey}_")
        }
        ?.sortedByDescending { it.lastModified() }
        .orEmpty()
}

fun convertSrtToVtt(srtText: String): String {
    // If it's already WebVTT, return it as-is
    if (srtText.trimStart().startsWith("WEBVTT")) return srtText

    // Convert SRT timestamps (00:00:00,000 -> 00:00:00.000)
    val converted = srtText.replace(Regex("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})"), "$1.$2")
    return "WEBVTT\n\n$converted"
}

fun prepareLocalSubtitleUri(context: Context, uri: Uri): Uri {
    return try {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: FileInputStream(File(uri.path ?: ""))
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        val content = reader.use { it.readText() }
        val vttContent = convertSrtToVtt(content)

        val tempFile = File(context.cacheDir, "lanrelin_local_sub.vtt")
        tempFile.writeText(vttContent)
        Uri.fromFile(tempFile)
    } catch (e: Exception) {
        uri // Fallback to original if conversion fails
    }
}

fun shiftVttTimestamps(vttText: String, offsetMs: Long): String {
    // A zero offset or blank text is returned untouched, so comma separators are not rewritten in
    // that case.
    if (offsetMs == 0L || vttText.isBlank()) return vttText

    // Regex matches standard WebVTT timestamps: [HH:]MM:SS.mmm or [HH:]MM:SS,mmm
    val timestampRegex = Regex("""(?:(\d{2}):)?(\d{2}):(\d{2})[\.,](\d{3})""")

    return vttText.replace(timestampRegex) { matchResult ->
        val hStr = matchResult.groupValues[1]
        val h = if (hStr.isNotEmpty()) hStr.toLong() else 0L
        val m = matchResult.groupValues[2].toLong()
        val s = matchResult.groupValues[3].toLong()
        val ms = matchResult.groupValues[4].toLong()

        // Example: "59:59.900" shifted by +200 ms gives 3600100 ms, which is written as
        // "01:00:00.100".
        val totalMs = (h * 3600000) + (m * 60000) + (s * 1000) + ms
        // Negative offsets that would go before the start are clamped to 00:00.000 instead of
        // producing negative times.
        val shiftedMs = (totalMs + offsetMs).coerceAtLeast(0L)

        val newH = shiftedMs / 3600000
        val newM = (shiftedMs % 3600000) / 60000
        val newS = (shiftedMs % 60000) / 1000
        val newMs = shiftedMs % 1000

        // A timestamp without hours keeps the short MM:SS.mmm form unless the shift pushes it past
        // one hour. The output always uses '.', even when the input used ','.
        if (hStr.isEmpty() && newH <= 0) {
            String.format(Locale.US, "%02d:%02d.%03d", newM, newS, newMs)
        } else {
            String.format(Locale.US, "%02d:%02d:%02d.%03d", newH, newM, newS, newMs)
        }
    }
}
