/*
 * Wraps Real-Debrid REST calls on one OkHttp client; each public call is a suspend function that
 * moves to the IO dispatcher and reports failures inside its request block as Result.failure
 * instead of throwing. getUserInfo and unrestrictLink each send one bearer-authenticated request
 * and map the JSON body to a data object, filling absent fields with defaults. unrestrictMagnet
 * chains requests: it adds the magnet, reads the torrent's file list, selects one file chosen by
 * pickFileId or all of them, rereads the info for its links, then passes the first link to
 * unrestrictLink.
 */
package com.lanrelin.plus.core.debrid

import com.lanrelin.plus.core.network.DohDns
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class RealDebridClient(
    private val httpClient: OkHttpClient = DohDns.createOkHttpClient()
) {
    private val baseUrl = "https://api.real-debrid.com/rest/1.0"

    suspend fun getUserInfo(apiKey: String): Result<RealDebridUser> = withContext(Dispatchers.IO) {
        // A blank key fails at once with IllegalArgumentException, before any request is built.
        if (apiKey.isBlank()) return@withContext Result.failure(IllegalArgumentException("Empty API key"))
        try {
            val request = Request.Builder()
                .url("$baseUrl/user")
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body becomes "", and JSONObject("") throws a JSONException that
                    // the catch below turns into a failure.
                    val body = response.body?.string() ?: ""
                    val json = JSONObject(body)
                    // org.json's isNull is true both for a missing key and for JSON null, so
                    // expiration is null in either case.
                    Result.success(
                        RealDebridUser(
                            id = json.optLong("id", 0),
                            username = json.optString("username", ""),
                            email = json.optString("email", ""),
                            points = json.optLong("points", 0),
                            type = json.optString("type", "free"),
                            expiration = if (!json.isNull("expiration")) json.optString("expiration") else null
                        )
                    )
                } else {
                    // The error body is not read; only the status code reaches the message.
                    Result.failure(IOException("Failed to fetch Real-Debrid user: HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            // Covers network IOExceptions and JSON parsing errors alike.
            Result.failure(e)
        }
    }

    suspend fun unrestrictLink(apiKey: String, link: String): Result<RealDebridUnrestrictResponse> = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) return@withContext Result.failure(IllegalArgumentException("Empty API key"))
        try {
            // The link is sent form-encoded as given, without any check of its format.
            val formBody = FormBody.Builder()
                .add("link", link)
                .build()

            val request = Request.Builder()
                .url("$baseUrl/unrestrict/link")
                .header("Authorization", "Bearer $apiKey")
                .post(formBody)
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    val json = JSONObject(body)
                    // Absent fields take these defaults, so a bare "{}" body still succeeds with
                    // chunks 1, streamable 0 and empty strings.
                    Result.success(
                        RealDebridUnrestrictResponse(
                            id = json.optString("id", ""),
                            filename = json.optString("filename", ""),
                            filesize = json.optLong("filesize", 0),
                            link = json.optString("link", ""),
                            host = json.optString("host", ""),
                            chunks = json.optInt("chunks", 1),
                            download = json.optString("download", ""),
                            streamable = json.optInt("streamable", 0)
                        )
                    )
                } else {
                    Result.failure(IOException("Real-Debrid unrestrict failed: HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun unrestrictMagnet(apiKey: String, magnet: String, fileIdx: Int? = null, season: Int? = null, episode: Int? = null): Result<RealDebridUnrestrictResponse> = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) return@withContext Result.failure(IllegalArgumentException("Empty API key"))
        try {
            // Step 1: Add the magnet link
            val addFormBody = FormBody.Builder().add("magnet", magnet).build()
            val addRequest = Request.Builder()
                .url("$baseUrl/torrents/addMagnet")
                .header("Authorization", "Bearer $apiKey")
                .post(addFormBody)
                .build()

            // The return@withContext inside use leaves the whole function, and use still closes
            // the response first.
            val torrentId = httpClient.newCall(addRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException("Real-Debrid addMagnet failed: HTTP ${response.code}"))
                }
                val body = response.body?.string() ?: ""
                // A body without "id" gives "", which the blank check below rejects.
                JSONObject(body).optString("id", "")
            }

            if (torrentId.isBlank()) {
                return@withContext Result.failure(IOException("Failed to get torrent ID"))
            }

            // Step 2: Select the requested file of the torrent, or all files when none matches
            val filesRequest = Request.Builder()
                .url("$baseUrl/torrents/info/$torrentId")
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()
            // files is null when the request fails or the body is not a JSON object, and
            // pickFileId then answers "all".
            val files = httpClient.newCall(filesRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    runCatching { JSONObject(body).optJSONArray("files") }.getOrNull()
                } else null
            }
            val selectFormBody = FormBody.Builder().add("files", pickFileId(files, fileIdx, season, episode)).build()
            val selectRequest = Request.Builder()
                .url("$baseUrl/torrents/selectFiles/$torrentId")
                .header("Authorization", "Bearer $apiKey")
                .post(selectFormBody)
                .build()
            // The response is closed unread and its status is not checked, so a failed selection
            // shows up only as missing links in the next step.
            httpClient.newCall(selectRequest).execute().close()

            // Step 3: Get download link from torrent info
            val infoRequest = Request.Builder()
                .url("$baseUrl/torrents/info/$torrentId")
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()

            // The info is read once with no retry; a missing or empty links array yields "" and
            // the failure below.
            val restrictedLink = httpClient.newCall(infoRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    val json = JSONObject(body)
                    val links = json.optJSONArray("links")
                    if (links != null && links.length() > 0) {
                        // Only the first link is unrestricted; when a single file is selected it
                        // is that file's link.
                        links.optString(0, "")
                    } else ""
                } else ""
            }

            if (restrictedLink.isBlank()) {
                return@withContext Result.failure(IOException("No download links generated from Real-Debrid magnet"))
            }

            // The outcome of unrestrictLink, success or failure, is returned as is.
            unrestrictLink(apiKey, restrictedLink)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Tries the fileIdx position first, then the season and episode pattern, and otherwise returns
     * "all"; the returned string is the entry's "id" field, not its position.
     */
    private fun pickFileId(files: JSONArray?, fileIdx: Int?, season: Int?, episode: Int?): String {
        if (files == null || files.length() == 0) return "all"
        // fileIdx is an index into the array; an entry whose "id" is missing or negative falls
        // through to the pattern search.
        if (fileIdx != null && fileIdx in 0 until files.length()) {
            val id = files.optJSONObject(fileIdx)?.optInt("id", -1) ?: -1
            if (id >= 0) return id.toString()
        }
        if (season != null && episode != null) {
            // For season 1 and episode 2 this matches "S01E02" and "s1.e2" in any letter case,
            // while the lookahead rejects "S01E12" and "S01E020".
            val pattern = Regex("(?i)s0*$season[ ._-]*e0*$episode(?!\\d)")
            for (i in 0 until files.length()) {
                val file = files.optJSONObject(i) ?: continue
                val id = file.optInt("id", -1)
                // The first matching path wins, and entries without a usable id are skipped.
                if (id >= 0 && pattern.containsMatchIn(file.optString("path", ""))) return id.toString()
            }
        }
        // Reached when no index or pattern applies, so the server is asked to select every file.
        return "all"
    }
}
