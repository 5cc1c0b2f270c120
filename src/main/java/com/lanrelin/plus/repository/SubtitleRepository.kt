/*
 * Fetches, shifts, downloads, uploads and imports subtitle files for playback. SubtitleRepository
 * runs each network call on the IO dispatcher through one OkHttpClient and returns a
 * SubtitleResult, a Uri or a File. The top-level functions read a content or file Uri, decode its
 * bytes and write copies under the app's "subtitles" files folder or its cache folder. Uploads
 * fall back to copyAndNormalizeSubtitleFile when the server fails, and resolveAndShiftSubtitleUri
 * uses shiftVttTimestamps to rewrite cue times. Files saved with the "sub_<mediaKey>_" prefix by
 * saveAndPrepareLocalSubtitleFile are the ones getSavedLocalSubtitles lists.
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.DomainManager
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.util.SubtitleUrlBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

/**
 * The client defaults to the shared NetworkClient instance, but callers can pass another one.
 */
class SubtitleRepository(
	private val okHttpClient: OkHttpClient = NetworkClient.httpClient
) {
	
	/**
	 * Probes the built URL instead of downloading the whole file. On success it returns Available
	 * holding that same URL, so the player fetches the subtitle itself. Only a marker line in the
	 * first bytes turns the result into Unavailable.
	 */
	suspend fun resolveSubtitle(
		tmdbId: Long,
		isTv: Boolean,
		season: Int?,
		episode: Int?,
		language: String,
		offsetMs: Long = 0L
	): SubtitleResult = withContext(Dispatchers.IO) {
		val url = SubtitleUrlBuilder.build(
			tmdbId = tmdbId,
			isTv = isTv,
			season = season,
			episode = episode,
			language = language,
			offsetMs = offsetMs
		)

		// The Range header asks for the first 401 bytes only, which is enough to see a marker line
		// near the top of the file.
		val request = Request.Builder()
			.url(url)
			.header("Accept", "text/vtt")
			.header("Range", "bytes=0-400")
			.build()

		try {
			okHttpClient.newCall(request).execute().use { response ->
				if (!response.isSuccessful && response.code != 206) {
					return@withContext SubtitleResult.Error(
						message = "HTTP ${response.code}"
					)
				}

				// A missing body becomes an empty string and is then reported as "Empty response".
				val body = response.body?.string().orEmpty()

				when {
					body.isBlank() -> SubtitleResult.Error("Empty response")
					// A marker line means the server has no subtitle. The text after "[LanreLin] "
					// becomes the reason, so "[LanreLin] Not found" gives "Not found". With no
					// space after the tag, the whole line is kept.
					body.contains("[LanreLin]") -> {
						val reason = body
							.lineSequence()
							.firstOrNull { it.contains("[LanreLin]") }
							?.substringAfter("[LanreLin] ")
							?.trim() ?: "Unavailable"

						SubtitleResult.Unavailable(reason = reason)
					}
					else -> SubtitleResult.Available(url = url)
				}
			}
		} catch (e: Exception) {
			// A failure while sending the request or reading the body becomes an Error. Its
			// message falls back to "Network error" when the exception has none.
			SubtitleResult.Error(message = e.message ?: "Network error")
		}
	}

	/**
	 * Never fails outward: a zero offset, a non-2xx reply, a blank body or any exception all
	 * return the original URL parsed as a Uri. Only a real shift produces a file Uri.
	 */
	suspend fun resolveAndShiftSubtitleUri(url: String, offsetMs: Long, context: android.content.Context): android.net.Uri = withContext(Dispatchers.IO) {
		if (offsetMs == 0L) return@withContext android.net.Uri.parse(url)
		
		try {
			val req = Request.Builder().url(url).build()
			okHttpClient.newCall(req).execute().use { resp ->
				if (!resp.isSuccessful) return@withContext android.net.Uri.parse(url)
				// The whole file is read here; this request sends no Range header.
				val base = resp.body?.string().orEmpty()
				if (base.isBlank()) return@withContext android.net.Uri.parse(url)
				
				val shifted = shiftVttTimestamps(base, offsetMs)
				// Each call writes a new cache file named by the current time in milliseconds, for
				// example lanrelin_shifted_1700000000000.vtt.
				val file = java.io.File(context.cacheDir, "lanrelin_shifted_${System.currentTimeMillis()}.vtt")
				file.writeText(shifted)
				android.net.Uri.fromFile(file)
			}
		} catch (_: Exception) {
			android.net.Uri.parse(url)
		}
	}

	/**
	 * Returns the saved file under filesDir/subtitles, or null on any HTTP error, empty body,
	 * unusable name or exception. It unpacks ZIP archives and, when handed a web page, follows the
	 * first subtitle link in it by calling itself.
	 */
	suspend fun downloadAndSaveSubtitleFromWeb(
		context: android.content.Context,
		webUrl: String,
		suggestedFileName: String
	): java.io.File? = withContext(Dispatchers.IO) {
		try {
			// Supplies the host for the Referer header and for absolute links built below; when
			// the URL has no host, a fixed default host is used.
			val domain = runCatching { android.net.Uri.parse(webUrl).host }.getOrNull() ?: "subtitlecat.com"
			val request = Request.Builder()
				.url(webUrl)
				.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
				.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,text/vtt,text/plain,*/*;q=0.8")
				.header("Accept-Language", "en-US,en;q=0.9")
				.header("Referer", "https://$domain/")
				.build()

			okHttpClient.newCall(request).execute().use { resp ->
				if (!resp.isSuccessful) {
					android.util.Log.e("SubtitleDownload", "HTTP Error ${resp.code} fetching $webUrl")
					return@withContext null
				}

				val bodyBytes = resp.body?.bytes() ?: return@withContext null
				if (bodyBytes.isEmpty()) return@withContext null

				val baseDir = java.io.File(context.filesDir, "subtitles")
				if (!baseDir.exists()) baseDir.mkdirs()

				// Keeps the suggested base name and may swap its extension for the one in
				// Content-Disposition. For example, "movie.srt" with a header name "Movie.EN.vtt"
				// becomes "movie.vtt", and a header name "pack.zip" gives "movie.srt".
				var finalFileName = suggestedFileName.ifBlank { "downloaded_sub.srt" }
				
				// Ensure we have a valid subtitle extension
				val disposition = resp.header("Content-Disposition") ?: ""
				if (disposition.contains("filename=", ignoreCase = true)) {
					val headerName = android.webkit.URLUtil.guessFileName(
						webUrl, 
						disposition, 
						resp.body?.contentType()?.toString()
					)
					if (headerName.isNotBlank() && !headerName.endsWith(".html", ignoreCase = true) && !headerName.endsWith(".htm", ignoreCase = true)) {
						val ext = if (headerName.endsWith(".zip", ignoreCase = true)) ".srt" else ".${headerName.substringAfterLast('.')}"
						finalFileName = finalFileName.substringBeforeLast('.') + ext
					}
				}

				// A web-page extension or a missing dot forces ".srt". "page.html" becomes
				// "page.srt", and "subtitle" stays whole because substringBeforeLast returns the
				// full string, giving "subtitle.srt".
				if (finalFileName.endsWith(".html", ignoreCase = true) || finalFileName.endsWith(".htm", ignoreCase = true) || !finalFileName.contains(".")) {
					finalFileName = finalFileName.substringBeforeLast('.') + ".srt"
				}

				// Handle ZIP archives
				if (bodyBytes.size >= 4 && bodyBytes[0] == 'P'.code.toByte() && bodyBytes[1] == 'K'.code.toByte()) {
					// The archive is written under the same chosen name, and a name that resolves
					// outside the folder aborts with null.
					val outFile = resolveInsideDir(baseDir, finalFileName) ?: return@withContext null
					java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(bodyBytes)).use { zipIn ->
						var entry = zipIn.nextEntry
						// The first entry with a subtitle extension is written, and it is returned
						// only if the file is non-empty. Otherwise later matching entries
						// overwrite the same file. When no entry qualifies, the bytes fall through
						// to the checks below.
						while (entry != null) {
							val entryName = entry.name.lowercase()
							if (!entry.isDirectory && (
									entryName.endsWith(".srt") || entryName.endsWith(".vtt") || 
									entryName.endsWith(".txt") || entryName.endsWith(".ass")
								)) {
								java.io.FileOutputStream(outFile).use { fos ->
									zipIn.copyTo(fos)
								}
								if (outFile.exists() && outFile.length() > 0) {
									return@withContext outFile
								}
							}
							entry = zipIn.nextEntry
						}
					}
				}

				// Only the first 500 bytes, decoded with the platform default charset, are checked
				// for HTML markers.
				val firstFewBytes = runCatching { String(bodyBytes.take(500).toByteArray()) }.getOrDefault("")
				val lowercaseHeader = firstFewBytes.lowercase()
				if (lowercaseHeader.contains("<!doctype html") || lowercaseHeader.contains("<html") || lowercaseHeader.contains("<head")) {
					// The URL served a web page; look for a direct .srt, .vtt or .zip link in it
					android.util.Log.w("SubtitleDownload", "URL returned HTML webpage instead of subtitle file: $webUrl")
					val htmlString = String(bodyBytes)
					// Captures the first href value whose path ends in .srt, .vtt or .zip,
					// including any query after it. For example, href="/dl/file.zip?id=4" captures
					// "/dl/file.zip?id=4".
					val regex = Regex("""href=["']([^"']+\.(?:srt|vtt|zip)[^"']*)["']""", RegexOption.IGNORE_CASE)
					val match = regex.find(htmlString)
					if (match != null) {
						var directUrl = match.groupValues[1]
						if (directUrl.startsWith("/")) {
							val scheme = android.net.Uri.parse(webUrl).scheme ?: "https"
							directUrl = "$scheme://$domain$directUrl"
						}
						android.util.Log.i("SubtitleDownload", "Found direct download link in HTML: $directUrl")
						// Passing the already chosen name means the extension rules run again on
						// the linked response.
						return@withContext downloadAndSaveSubtitleFromWeb(context, directUrl, finalFileName)
					}
					return@withContext null
				}

				// Plain subtitle bytes are stored exactly as received, without decoding.
				val finalFile = resolveInsideDir(baseDir, finalFileName) ?: return@withContext null
				finalFile.writeBytes(bodyBytes)
				finalFile
			}
		} catch (e: Exception) {
			android.util.Log.e("SubtitleDownload", "Failed to download subtitle from $webUrl", e)
			null
		}
	}

	/**
	 * Uploads the file as multipart form data with the TMDB id and media type. A usable URL from
	 * the server becomes Available. A failed upload, including any exception, falls back to a
	 * normalized local VTT copy, and an error is returned only when that copy also fails.
	 */
	suspend fun uploadCustomSubtitleFile(
		context: android.content.Context,
		uri: android.net.Uri,
		tmdbId: Long,
		isTv: Boolean
	): SubtitleResult = withContext(Dispatchers.IO) {
		try {
			val contentResolver = context.contentResolver
			
			// Read bytes directly from local file/URI
			val inputStream = contentResolver.openInputStream(uri)
				?: run {
					// Try converting file URI to local File
					val localFile = java.io.File(uri.path ?: "")
					// When the resolver gives no stream, the Uri path is tried as a plain file
					// path.
					if (localFile.exists()) localFile.inputStream() else null
				} ?: return@withContext SubtitleResult.Error("Cannot read local file")

			val bytes = inputStream.use { it.readBytes() }
			if (bytes.isEmpty()) return@withContext SubtitleResult.Error("Empty file")

			// Get original filename
			var fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "custom_sub.srt"

			// Build Multipart Body request
			val requestBody = okhttp3.MultipartBody.Builder()
				.setType(okhttp3.MultipartBody.FORM)
				.addFormDataPart(
					"subtitle_file",
					fileName,
					bytes.toRequestBody("multipart/form-data".toMediaTypeOrNull())
				)
				.addFormDataPart("tmdb_id", tmdbId.toString())
				.addFormDataPart("type", if (isTv) "tv" else "movie")
				.build()

			val baseUrl = DomainManager.getBackendBaseUrl().removeSuffix("s/").removeSuffix("/")
			val uploadUrl = "$baseUrl/sub/custom/upload.php"

			val request = Request.Builder()
				.url(uploadUrl)
				.post(requestBody)
				.build()

			okHttpClient.newCall(request).execute().use { response ->
				val resultBody = response.body?.string()?.trim().orEmpty()
				if (response.isSuccessful && resultBody.isNotBlank()) {
					// The server may respond with a plain URL, a JSON object with a "url" field, or a relative path
					var finalUrl = resultBody
					// A body without an http scheme is read as JSON with a "url" field. If that
					// field is missing or the body is not JSON, the body is appended to a fixed
					// custom-subtitle base URL as a relative path.
					if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
						// Either JSON or a relative path
						try {
							val json = org.json.JSONObject(resultBody)
							finalUrl = json.optString("url", "")
							if (finalUrl.isEmpty()) {
								finalUrl = "https://www.app-host.example/sub/custom/${resultBody}"
							}
						} catch (_: Exception) {
							finalUrl = "https://www.app-host.example/sub/custom/${resultBody}"
						}
					}
					
					// The fallback URLs above always start with https, so this else branch is
					// reached only when the JSON "url" value is not an http link.
					if (finalUrl.isNotBlank() && finalUrl.startsWith("http")) {
						SubtitleResult.Available(url = finalUrl)
					} else {
						val local = copyAndNormalizeSubtitleFile(context, uri)
						if (local != null) {
							SubtitleResult.Available(url = android.net.Uri.fromFile(local).toString())
						} else {
							SubtitleResult.Error("Upload returned invalid URL")
						}
					}
				} else {
					// Fallback to local copy
					val local = copyAndNormalizeSubtitleFile(context, uri)
					if (local != null) {
						SubtitleResult.Available(url = android.net.Uri.fromFile(local).toString())
					} else {
						SubtitleResult.Error("Upload HTTP ${response.code}")
					}
				}
			}
		} catch (e: Exception) {
			// Fallback to local copy if the upload fails
			val local = copyAndNormalizeSubtitleFile(context, uri)
			if (local != null) {
				SubtitleResult.Available(url = android.net.Uri.fromFile(local).toString())
			} else {
				SubtitleResult.Error(e.message ?: "Upload error")
			}
		}
	}

	/**
	 * Accepts a name only if its canonical path lies strictly inside baseDir. "../x.srt" and a
	 * name that resolves to baseDir itself both give null.
	 */
	private fun resolveInsideDir(baseDir: java.io.File, name: String): java.io.File? {
		val base = baseDir.canonicalFile
		val file = java.io.File(base, name).canonicalFile
		return if (file.path.startsWith(base.path + java.io.File.separator)) file else null
	}
}

/**
 * Decodes the file by its byte-order mark, turns CR and CRLF into LF, and writes both an .srt and
 * a .vtt copy. It returns the .vtt copy, or null on empty input or any exception.
 */
fun copyAndNormalizeSubtitleFile(context: Context, uri: Uri): File? {
    return try {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: File(uri.path ?: "").takeIf { it.exists() }?.inputStream()
            ?: return null

        val rawBytes = inputStream.use { it.readBytes() }
        if (rawBytes.isEmpty()) return null

        // Each BOM case skips the mark bytes, so a UTF-16LE file starting FF FE decodes from byte
        // 2 onward.
        val rawContent = when {
            // UTF-16BE
            rawBytes.size >= 2 && rawBytes[0] == 0xFE.toByte() && rawBytes[1] == 0xFF.toByte() -> {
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
                decodeUtf8OrLatin1(rawBytes)
            }
        }

        // Normalize line endings to \n
        val normalizedContent = rawContent.replace("\r\n", "\n").replace("\r", "\n")

        // Write as a normalized UTF-8 file in the app's files directory
        val tempDir = File(context.filesDir, "subtitles")
        if (!tempDir.exists()) tempDir.mkdirs()
        // Fixed names mean each import replaces the previous imported pair.
        val outFile = File(tempDir, "lanrelin_custom_imported.srt")
        outFile.writeText(normalizedContent, Charsets.UTF_8)
        
        // Also write an auto-converted VTT file alongside it
        val vttContent = if (normalizedContent.trimStart().startsWith("WEBVTT")) {
            normalizedContent
        } else {
            // Only two-digit-hour times change; "00:01:02,500" becomes "00:01:02.500".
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

/**
 * Copies the raw bytes unchanged into a per-media file and returns its Uri. Any failure returns
 * the input Uri instead. Unsafe characters become underscores, so "My Sub (1).srt" with key "m5"
 * is saved as "sub_m5_My_Sub__1_.srt", and the same name overwrites the earlier copy.
 */
fun saveAndPrepareLocalSubtitleFile(context: Context, mediaKey: String, uri: Uri): Uri {
    return try {
        val tempDir = File(context.filesDir, "subtitles")
        if (!tempDir.exists()) tempDir.mkdirs()

        val rawFileName = uri.lastPathSegment?.substringAfterLast('/') ?: "imported_subtitle.srt"
        val cleanedName = rawFileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        val outFile = File(tempDir, "sub_${mediaKey}_$cleanedName")

        // A missing path makes FileInputStream throw, and the catch below then returns the
        // original Uri.
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: FileInputStream(File(uri.path ?: ""))
        inputStream.use { input ->
            FileOutputStream(outFile).use { outputStream ->
                input.copyTo(outputStream)
            }
        }

        Uri.fromFile(outFile)
    } catch (e: Exception) {
        uri
    }
}

/**
 * Returns newest first. The underscore after the key keeps key "12" from matching files saved for
 * "123".
 */
fun getSavedLocalSubtitles(context: Context, mediaKey: String): List<File> {
    val directory = File(context.filesDir, "subtitles")
    if (!directory.exists()) return emptyList()

    return directory.listFiles()
        ?.filter { file ->
            file.isFile && file.name.startsWith("sub_${mediaKey}_")
        }
        ?.sortedByDescending { it.lastModified() }
        .orEmpty()
}

/**
 * Reused by prepareLocalSubtitleUri. It applies the same timestamp rewrite as the import path but
 * keeps the line endings as given.
 */
fun convertSrtToVtt(srtText: String): String {
    // If it's already WebVTT, return it as-is
    if (srtText.trimStart().startsWith("WEBVTT")) return srtText

    // Convert SRT timestamps (00:00:00,000 -> 00:00:00.000)
    val converted = srtText.replace(Regex("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})"), "$1.$2")
    return "WEBVTT\n\n$converted"
}

// The strict decoder throws on bytes that are not UTF-8, which are then read as Latin-1.
private fun decodeUtf8OrLatin1(rawBytes: ByteArray): String =
    runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(rawBytes)).toString() }
        .getOrElse { String(rawBytes, Charsets.ISO_8859_1) }

/**
 * Unlike the import path, it skips BOM checks and line-ending changes. It writes one shared cache
 * file that each call overwrites, and on failure returns the input Uri.
 */
fun prepareLocalSubtitleUri(context: Context, uri: Uri): Uri {
    return try {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: FileInputStream(File(uri.path ?: ""))
        val rawBytes = inputStream.use { it.readBytes() }
        val content = decodeUtf8OrLatin1(rawBytes)
        val vttContent = convertSrtToVtt(content)

        val tempFile = File(context.cacheDir, "lanrelin_local_sub.vtt")
        tempFile.writeText(vttContent)
        Uri.fromFile(tempFile)
    } catch (e: Exception) {
        uri // Fallback to original if conversion fails
    }
}

/**
 * Moves every timestamp by offsetMs. Both comma and dot inputs come out with a dot.
 */
fun shiftVttTimestamps(vttText: String, offsetMs: Long): String {
    if (offsetMs == 0L || vttText.isBlank()) return vttText

    // Regex matches standard WebVTT timestamps: [HH:]MM:SS.mmm or [HH:]MM:SS,mmm
    val timestampRegex = Regex("""(?:(\d{2}):)?(\d{2}):(\d{2})[\.,](\d{3})""")

    return vttText.replace(timestampRegex) { matchResult ->
        val hStr = matchResult.groupValues[1]
        val h = if (hStr.isNotEmpty()) hStr.toLong() else 0L
        val m = matchResult.groupValues[2].toLong()
        val s = matchResult.groupValues[3].toLong()
        val ms = matchResult.groupValues[4].toLong()

        // For "01:02.500" with offset -3000, the total is 62500, which becomes 59500 and is
        // written as "00:59.500".
        val totalMs = (h * 3600000) + (m * 60000) + (s * 1000) + ms
        // Shifting before zero clamps to 00:00.000 rather than giving a negative time.
        val shiftedMs = (totalMs + offsetMs).coerceAtLeast(0L)

        val newH = shiftedMs / 3600000
        val newM = (shiftedMs % 3600000) / 60000
        val newS = (shiftedMs % 60000) / 1000
        val newMs = shiftedMs % 1000

        // Short forms gain an hour field only once they reach an hour. For example, "59:00.000"
        // plus 3600000 gives 7140000 and is written "01:59:00.000".
        if (hStr.isEmpty() && newH <= 0) {
            String.format(Locale.US, "%02d:%02d.%03d", newM, newS, newMs)
        } else {
            String.format(Locale.US, "%02d:%02d:%02d.%03d", newH, newM, newS, newMs)
        }
    }
}
