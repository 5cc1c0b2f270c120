/*
 * Sends this client's requests to one JSON HTTP server and hands back the response text. Nearly
 * every public method builds an endpoint name and a parameter map and calls request, which
 * delegates to requestRaw. requestRaw puts GET parameters in the query string, writes other
 * methods' parameters as a JSON body, attaches the bearer token when one is set, and reads the
 * reply from the success or error stream. Successful GET results are kept in memoryCache for ten
 * minutes, and any other method clears that cache before it is sent. File uploads take a separate
 * multipart path through postMultipart, which neither reads nor clears the cache.
 */
package com.lanrelin.plus.data

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds process-wide state. token, onUnauthorizedAccess and memoryCache are shared by every
 * caller, and token is read when each connection's headers are set, so changing it affects every
 * request that reaches that point afterwards.
 */
object ApiClient {

    private const val TAG = "ApiClient"

    /**
     * When non-null, it is sent as "Authorization: Bearer <token>" on every requestRaw and
     * postMultipart call, and when null the header is left off. authorizeTvLogin also copies it
     * into its POST body, sending an empty string when it is null.
     */
    var token: String? = null

    /**
     * Invoked on the IO dispatcher thread that read the response. This happens whenever status 401
     * comes back from a requestRaw call with isProtected true, or from any postMultipart call. A
     * handler that touches UI must switch threads itself.
     */
    var onUnauthorizedAccess: (() -> Unit)? = null

    /**
     * Shared within the module. requestRaw uses it to turn a parameter map into the JSON body, and
     * fetchGiphyGifs uses it to map each element of the reply's data array.
     */
    internal val gson = Gson()
    /**
     * Declared as a getter, so stubUrl is called again on every access. requestRaw reads it for
     * both the cache key and the connection URL, and endpoint names are appended directly after
     * it.
     */
    private val BASE_URL get() = stubUrl("https://api.media-portal.example/s/")
    /**
     * 10 * 60_000 ms = 600,000 ms, or ten minutes. An entry stored at time t is returned for reads
     * up to t + 599,999 and is refetched from t + 600,000 on.
     */
    private const val GET_CACHE_TTL_MS = 10 * 60_000L
    /**
     * Maps a cache key to the result and the time it was stored. An expired entry is skipped on
     * read and replaced only by a later successful call with the same key. Any POST, PUT or DELETE
     * empties the map, so a GET after a write never returns the body stored before it.
     */
    internal val memoryCache = ConcurrentHashMap<String, Pair<ApiResult, Long>>()

    /**
     * Performs one HTTP exchange on Dispatchers.IO and does not throw for network or I/O errors:
     * any Exception is logged and turned into code -1 with a null body and isSuccess false.
     * Non-2xx replies still return their error-stream text as body, so callers that need the
     * status must read code or isSuccess rather than the body alone. For non-GET calls, body
     * replaces the JSON built from params; for GET it is ignored.
     */
    private suspend fun requestRaw(
        endpoint: String,
        method: String = "GET",
        params: Map<String, Any?>? = null,
        body: String? = null,
        isProtected: Boolean = true,
        bypassCache: Boolean = false
    ): ApiResult = withContext(Dispatchers.IO) {
        // GET responses are kept in memory for GET_CACHE_TTL_MS unless bypassCache is set
        val isGet = method.equals("GET", ignoreCase = true)
        // The cache is cleared before the write is sent, not after it completes, so even a failed
        // POST, PUT or DELETE drops every cached GET. A GET already in flight on another coroutine
        // can still store its result after this clear.
        if (!isGet) memoryCache.clear()
        // The key joins the method, the full URL and params' toString, so two maps with the same
        // entries in a different order give different keys. For example, getHistory() yields
        // "GET:" + BASE_URL + "history.php?{limit=50}". A null params and an empty map both
        // produce "{}".
        val cacheKey =
            if (isGet && !bypassCache) "$method:$BASE_URL$endpoint?${params.orEmpty()}" else null
        if (cacheKey != null) {
            val now = System.currentTimeMillis()
            val cached = memoryCache[cacheKey]
            // A hit returns the stored ApiResult without opening a connection, so it also skips
            // the 401 callback.
            if (cached != null && now - cached.second < GET_CACHE_TTL_MS) return@withContext cached.first
        }

        // Only GET puts params in the URL. Each key and value is form-encoded as UTF-8, a null
        // value becomes an empty string, and entries keep the map's iteration order. For example,
        // {q=a b, limit=8} gives "?q=a+b&limit=8". A null or empty map adds nothing, not even the
        // "?".
        val query = if (isGet && !params.isNullOrEmpty()) {
            params.entries.joinToString("&", prefix = "?") { (key, value) ->
                URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value?.toString() ?: "", "UTF-8")
            }
        } else ""

        val result = try {
            val connection = URL(BASE_URL + endpoint + query).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (!isGet) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A non-GET call always sends a body. With neither body nor params it is the JSON
                // text "{}", which is also what the calls passing emptyMap send.
                val payload = body ?: gson.toJson(params.orEmpty())
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val success = code in 200..299
            // For codes outside 200..299 the reply is read from errorStream. HttpURLConnection may
            // return null there, in which case text, and so body, is null.
            val stream = if (success) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            connection.disconnect()
            // Runs after the body is read and the connection closed, and only when isProtected is
            // true. Login, register and the other calls that pass false get the 401 body back
            // without the callback.
            if (code == 401 && isProtected) onUnauthorizedAccess?.invoke()
            ApiResult(code = code, body = text, isSuccess = success)
        } catch (e: Exception) {
            Log.e(TAG, "$method $endpoint failed", e)
            ApiResult(code = -1, body = null, isSuccess = false)
        }

        // Only a successful GET with a non-blank body is stored. Failures, code -1 results and
        // empty replies are not cached, so the next identical GET goes to the server again.
        if (cacheKey != null && result.isSuccess && !result.body.isNullOrBlank()) {
            memoryCache[cacheKey] = Pair(result, System.currentTimeMillis())
        }
        result
    }

    // Sends a multipart/form-data POST with the given text fields and one file part
    private fun postMultipart(
        endpoint: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        bytes: ByteArray
    ): String? {
        // Follows requestRaw's non-GET path but builds the body by hand. It is not suspending, so
        // it relies on its callers to run it on Dispatchers.IO, and it leaves memoryCache
        // untouched. It returns the reply text on any status, or null when an exception occurs or
        // no stream is available.
        return try {
            // A random boundary keeps it unlikely to appear inside the file bytes or field values.
            // Every part below opens with "--" plus this value, and the body closes with the same
            // value followed by "--".
            val boundary = "----" + UUID.randomUUID()
            val connection = URL(BASE_URL + endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // Each text field becomes its own part with CRLF line endings, written in the map's
            // iteration order before the single file part.
            connection.outputStream.use { out ->
                fields.forEach { (name, value) ->
                    out.write(
                        "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
                            .toByteArray(Charsets.UTF_8)
                    )
                }
                out.write(
                    ("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"$fileName\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n").toByteArray(Charsets.UTF_8)
                )
                // The file bytes are written raw after the part headers. The CRLF before the
                // closing boundary ends the part's data.
                out.write(bytes)
                out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            connection.disconnect()
            // Unlike requestRaw there is no isProtected switch here, so every upload that gets 401
            // invokes the callback.
            if (code == 401) onUnauthorizedAccess?.invoke()
            text
        } catch (e: Exception) {
            Log.e(TAG, "upload $endpoint failed", e)
            null
        }
    }

    /**
     * A thin wrapper that drops the status and returns whatever body text requestRaw read. That is
     * the server's error text on a non-2xx reply, and null after an exception or with no stream.
     * Callers that must tell success from failure use requestRaw or the methods that return
     * ApiResult or Boolean.
     */
    suspend fun request(
        endpoint: String,
        method: String = "GET",
        params: Map<String, Any?>? = null,
        body: String? = null,
        isProtected: Boolean = true,
        bypassCache: Boolean = false
    ): String? {
        return requestRaw(
            endpoint = endpoint,
            method = method,
            params = params,
            body = body,
            isProtected = isProtected,
            bypassCache = bypassCache
        ).body
    }

    /**
     * Sends the current token both as the bearer header and as the "token" field of the JSON body.
     * With no token the field is an empty string and no header is sent.
     */
    suspend fun authorizeTvLogin(pairingCode: String): String? {
        return request(
            endpoint = "tv_login.php",
            method = "POST",
            params = mapOf("pairing_code" to pairingCode, "token" to (token ?: ""))
        )
    }

    /**
     * isProtected = false, so a 401 for wrong credentials reaches the caller as a body without
     * triggering onUnauthorizedAccess.
     */
    suspend fun login(login: String, password: String): String? {
        return request(
            endpoint = "login.php",
            method = "POST",
            params = mapOf("login" to login, "password" to password),
            isProtected = false
        )
    }

    suspend fun register(params: Map<String, String>): String? {
        return request(
            endpoint = "register.php",
            method = "POST",
            params = params,
            isProtected = false
        )
    }

    suspend fun verifyEmail(params: Map<String, String>): String? {
        return request(
            endpoint = "verify.php",
            method = "POST",
            params = params,
            isProtected = false
        )
    }

    suspend fun googleLogin(idToken: String): String? {
        return request(
            endpoint = "google_login.php",
            method = "POST",
            params = mapOf("id_token" to idToken),
            isProtected = false
        )
    }

    suspend fun resendCode(email: String): String? {
        return request(
            endpoint = "resend_code.php",
            method = "POST",
            params = mapOf("email" to email),
            isProtected = false
        )
    }

    suspend fun forgotPassword(email: String): String? {
        return request(
            endpoint = "forgot_password.php",
            method = "POST",
            params = mapOf("email" to email),
            isProtected = false
        )
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String): String? {
        return request(
            endpoint = "reset_password_verify.php",
            method = "POST",
            params = mapOf("email" to email, "code" to code, "new_password" to newPassword),
            isProtected = false
        )
    }

    /**
     * This is a GET, so a successful reply is cached for ten minutes. A repeat call within that
     * window returns the stored body without contacting the server, unless a write has cleared the
     * cache in between.
     */
    suspend fun verifyToken(): String? {
        return request(endpoint = "verify_token.php", method = "GET")
    }

    suspend fun changeEmail(newEmail: String): String? {
        return request(
            endpoint = "change_email.php",
            method = "POST",
            params = mapOf("new_email" to newEmail)
        )
    }

    suspend fun verifyNewEmail(code: String): String? {
        return request(
            endpoint = "verify_new_email.php",
            method = "POST",
            params = mapOf("code" to code)
        )
    }

    suspend fun changePassword(current: String, newPassword: String): String? {
        return request(
            endpoint = "change_password.php",
            method = "POST",
            params = mapOf("current_password" to current, "new_password" to newPassword)
        )
    }

    suspend fun deleteAccount(password: String): String? {
        return request(
            endpoint = "delete_account.php",
            method = "POST",
            params = mapOf("password" to password)
        )
    }

    suspend fun updateFcmToken(fcmToken: String): String? {
        return request(
            endpoint = "update_fcm_token.php",
            method = "POST",
            params = mapOf("fcm_token" to fcmToken)
        )
    }

    /**
     * The reply is cached as a GET. addToWatchlist and removeFromWatchlist clear the whole cache,
     * so a read after either of them goes back to the server.
     */
    suspend fun getWatchlist(): String? {
        return request(endpoint = "watchlist.php", method = "GET")
    }

    suspend fun addToWatchlist(mediaId: String, mediaType: String): String? {
        return request(
            endpoint = "watchlist.php",
            method = "POST",
            params = mapOf("media_id" to mediaId, "media_type" to mediaType)
        )
    }

    /**
     * DELETE sends media_id and media_type in a JSON body rather than the query string, because
     * requestRaw builds a query only for GET.
     */
    suspend fun removeFromWatchlist(mediaId: String, mediaType: String): String? {
        return request(
            endpoint = "watchlist.php",
            method = "DELETE",
            params = mapOf("media_id" to mediaId, "media_type" to mediaType)
        )
    }

    /**
     * limit is part of the cache key, so getHistory(20) and getHistory(50) are cached separately.
     */
    suspend fun getHistory(limit: Int = 50): String? {
        return request(
            endpoint = "history.php",
            method = "GET",
            params = mapOf("limit" to limit)
        )
    }

    suspend fun updateHistory(
        mediaId: String,
        mediaType: String,
        season: Int?,
        episode: Int?,
        progress: Int
    ): String? {
        // filterValues drops a null season and episode before sending. For example, season = null
        // and episode = null sends only media_id, media_type and progress, while season 2, episode
        // 5 sends all five keys.
        return request(
            endpoint = "history.php",
            method = "POST",
            params = mapOf(
                "media_id" to mediaId,
                "media_type" to mediaType,
                "season" to season,
                "episode" to episode,
                "progress" to progress
            ).filterValues { it != null }
        )
    }

    /**
     * bypassCache keeps comment lists from being served from memoryCache and also keeps their
     * replies out of it.
     */
    suspend fun getComments(mediaId: String, mediaType: String): String? {
        return request(
            endpoint = "comments.php",
            method = "GET",
            params = mapOf("media_id" to mediaId, "media_type" to mediaType),
            isProtected = true,
            bypassCache = true
        )
    }

    suspend fun postComment(
        mediaId: String,
        mediaType: String,
        text: String,
        parentId: Int? = null,
        imageUrl: String? = null,
        attachmentType: String? = null
    ): String? {
        // The optional reply and attachment fields are omitted when null, so a plain top-level
        // comment sends only media_id, media_type and comment_text.
        return request(
            endpoint = "comments.php",
            method = "POST",
            params = mapOf(
                "media_id" to mediaId,
                "media_type" to mediaType,
                "comment_text" to text,
                "parent_id" to parentId,
                "image_url" to imageUrl,
                "attachment_type" to attachmentType
            ).filterValues { it != null }
        )
    }

    suspend fun editComment(commentId: Int, text: String): String? {
        return request(
            endpoint = "comments.php",
            method = "PUT",
            params = mapOf("comment_id" to commentId, "comment_text" to text)
        )
    }

    suspend fun deleteComment(commentId: Int): String? {
        return request(
            endpoint = "comments.php",
            method = "DELETE",
            params = mapOf("comment_id" to commentId)
        )
    }

    suspend fun searchGiphy(query: String, limit: Int = 20, offset: Int = 0): String? {
        // A blank query, including whitespace only, switches the action to trending and leaves q
        // out; otherwise the action is search with q. Both are cached GETs whose keys include
        // limit and offset, so each page is cached separately.
        return if (query.isBlank()) {
            request(
                endpoint = "helper/giphy.php",
                method = "GET",
                params = mapOf("action" to "trending", "limit" to limit, "offset" to offset)
            )
        } else {
            request(
                endpoint = "helper/giphy.php",
                method = "GET",
                params = mapOf("action" to "search", "q" to query, "limit" to limit, "offset" to offset)
            )
        }
    }

    suspend fun fetchGiphyGifs(query: String, limit: Int = 20, offset: Int = 0): List<GiphyGif> =
        withContext(Dispatchers.IO) {
            // A null body from searchGiphy yields an empty list.
            val body = searchGiphy(query, limit, offset) ?: return@withContext emptyList()
            try {
                // A non-object reply or malformed JSON throws and is caught below. A reply with no
                // data member makes getAsJsonArray return null, which orEmpty turns into an empty
                // list, so an error body that is a JSON object without data also yields an empty
                // list.
                val data = JsonParser.parseString(body).asJsonObject.getAsJsonArray("data")
                data?.map { gson.fromJson(it, GiphyGif::class.java) }.orEmpty()
            } catch (e: Exception) {
                Log.e(TAG, "fetchGiphyGifs parse failed", e)
                emptyList()
            }
        }

    suspend fun kidsModeState(): String? {
        return request(endpoint = "kids_mode.php", method = "GET")
    }

    suspend fun kidsModeSetPin(pin: String, currentPin: String? = null): String? {
        val params = mutableMapOf<String, Any?>(
            "action" to "set_pin",
            "pin" to pin
        )
        // current_pin is added only when it is non-null and not blank, so an empty string is
        // treated like no current PIN.
        if (!currentPin.isNullOrBlank()) params["current_pin"] = currentPin
        return request(
            endpoint = "kids_mode.php",
            method = "POST",
            params = params
        )
    }

    suspend fun kidsModeEnable(pin: String): String? {
        return request(
            endpoint = "kids_mode.php",
            method = "POST",
            params = mapOf("action" to "enable", "pin" to pin)
        )
    }

    suspend fun kidsModeDisable(pin: String): String? {
        return request(
            endpoint = "kids_mode.php",
            method = "POST",
            params = mapOf("action" to "disable", "pin" to pin)
        )
    }

    suspend fun banUser(user: String, ban: Int = 1): String? {
        Log.d("BAN_DEBUG", "Attempting to ban user: $user, ban=$ban")
        val params = mutableMapOf<String, Any?>("ban" to ban)
        // A string that parses as an Int is sent as user_id, and anything else is sent as user.
        // For example, "42" gives {ban=1, user_id=42}, while "abc" gives {ban=1, user=abc}.
        val asId = user.toIntOrNull()
        if (asId != null) params["user_id"] = asId else params["user"] = user
        // This is a GET, but bypassCache keeps every call going to the server and its reply out of
        // memoryCache.
        return request(
            endpoint = "user_ban.php",
            method = "GET",
            params = params,
            bypassCache = true
        )
    }

    suspend fun likeComment(commentId: Int): String? {
        return request(
            endpoint = "likes.php",
            method = "POST",
            params = mapOf("comment_id" to commentId)
        )
    }

    suspend fun unlikeComment(commentId: Int): String? {
        return request(
            endpoint = "likes.php",
            method = "DELETE",
            params = mapOf("comment_id" to commentId)
        )
    }

    suspend fun banCommenter(userId: Int, ban: Boolean = true): Boolean {
        // Maps ban to 1 or 0 and reports true whenever banUser returned any body text, whatever
        // the status code. It returns false only when there was no body or the call threw.
        val res = banUser(userId.toString(), if (ban) 1 else 0)
        return res != null
    }

    suspend fun getMessages(limit: Int = 50, unreadOnly: Boolean = false): String? {
        // unread is always sent as 1 or 0. The reply is cached, but markMessageRead and
        // markAllMessagesRead are PUTs that clear the cache, so the next getMessages fetches
        // again.
        return request(
            endpoint = "messages.php",
            method = "GET",
            params = mapOf("limit" to limit, "unread" to if (unreadOnly) 1 else 0)
        )
    }

    suspend fun markMessageRead(messageId: Int): String? {
        return request(
            endpoint = "messages.php",
            method = "PUT",
            params = mapOf("message_id" to messageId)
        )
    }

    suspend fun markAllMessagesRead(): String? {
        return request(
            endpoint = "messages.php",
            method = "PUT",
            params = mapOf("mark_all_read" to true)
        )
    }

    suspend fun getMyComments(limit: Int = 50): String? {
        // page is fixed at 1, and bypassCache sends every call to the server.
        return request(
            endpoint = "myactivity.php",
            method = "GET",
            params = mapOf("mode" to "comments", "type" to "all", "page" to 1, "limit" to limit),
            bypassCache = true
        )
    }

    suspend fun getMyLikedComments(limit: Int = 50): String? {
        return request(
            endpoint = "myactivity.php",
            method = "GET",
            params = mapOf("mode" to "likes", "type" to "all", "page" to 1, "limit" to limit),
            bypassCache = true
        )
    }

    suspend fun getNotifications(unread: Boolean = false, limit: Int = 20): String? {
        return request(
            endpoint = "notifications.php",
            method = "GET",
            params = mapOf(
                "unread" to if (unread) 1 else 0,
                "limit" to limit
            )
        )
    }

    suspend fun markNotificationRead(id: Int? = null, markAll: Boolean = false): Boolean {
        // markAll takes precedence over id: with both given, only mark_all_read is sent. With
        // neither, false is returned before any request is made.
        val params = when {
            markAll -> mapOf("mark_all_read" to true)
            id != null -> mapOf("notification_id" to id)
            else -> return false
        }
        // Uses requestRaw rather than request so the result is judged by the status code instead
        // of the body text.
        val res = requestRaw(
            endpoint = "notifications.php",
            method = "PUT",
            params = params,
            isProtected = true,
            bypassCache = false
        )
        // A failure is only logged. Code -1 here means the request threw.
        if (!res.isSuccess) {
            Log.w(
                TAG,
                "markNotificationRead failed: code=${res.code} body=${res.body}"
            )
        }
        return res.isSuccess
    }

    suspend fun deleteNotification(id: Int? = null, clearAll: Boolean = false): Boolean {
        // clearAll takes precedence over id. With neither given, the method returns false without
        // a request.
        val params = when {
            clearAll -> mapOf("clear_all" to true)
            id != null -> mapOf("notification_id" to id)
            else -> return false
        }
        val res = requestRaw(
            endpoint = "notifications.php",
            method = "DELETE",
            params = params,
            isProtected = true,
            bypassCache = false
        )
        if (!res.isSuccess) {
            Log.w(
                TAG,
                "deleteNotification failed: code=${res.code} body=${res.body}"
            )
        }
        return res.isSuccess
    }

    suspend fun updateProfile(updates: Map<String, String>): String? {
        // updates are sent as given, as one JSON object.
        return request(endpoint = "update_profile.php", method = "POST", params = updates)
    }

    suspend fun getTvStreams(channelId: String): String? {
        // Both TV proxy reads go to one endpoint and differ in the type parameter, so each
        // channel's streams get their own cache entry.
        return request(
            endpoint = "tv_data_proxy.php",
            method = "GET",
            params = mapOf("type" to "streams", "channel_id" to channelId)
        )
    }

    suspend fun getOnlineChannelIds(): String? {
        return request(
            endpoint = "tv_data_proxy.php",
            method = "GET",
            params = mapOf("type" to "online_channels")
        )
    }

    suspend fun getTvTopRated(limit: Int = 20): String? {
        return request(
            endpoint = "tv_top_rated.php",
            method = "GET",
            params = mapOf("limit" to limit)
        )
    }

    suspend fun getTvComments(channelId: String): String? {
        return request(
            endpoint = "tv_channel_comments.php",
            method = "GET",
            params = mapOf("channel_id" to channelId),
            bypassCache = true
        )
    }

    suspend fun getTvRating(channelId: String): String? {
        // Cached for ten minutes. rateTvChannel is a POST and clears the cache, so a read after
        // rating fetches again.
        return request(
            endpoint = "tv_channel_ratings.php",
            method = "GET",
            params = mapOf("channel_id" to channelId)
        )
    }

    suspend fun getTvEpg(channelId: String): String? {
        return request(
            endpoint = "tv_epg_proxy.php",
            method = "GET",
            params = mapOf("channel_id" to channelId)
        )
    }

    suspend fun postTvComment(
        channelId: String,
        text: String,
        parentId: Int? = null,
        imageUrl: String? = null,
        attachmentType: String? = null
    ): String? {
        // On POST, PUT and DELETE, bypassCache changes nothing, because requestRaw builds a cache
        // key only for GET and clears the cache on every other method.
        return request(
            endpoint = "tv_channel_comments.php",
            method = "POST",
            params = mapOf(
                "channel_id" to channelId,
                "comment_text" to text,
                "parent_id" to parentId,
                "image_url" to imageUrl,
                "attachment_type" to attachmentType
            ).filterValues { it != null },
            bypassCache = true
        )
    }

    suspend fun editTvComment(commentId: Int, text: String): String? {
        return request(
            endpoint = "tv_channel_comments.php",
            method = "PUT",
            params = mapOf("comment_id" to commentId, "comment_text" to text),
            bypassCache = true
        )
    }

    suspend fun deleteTvComment(commentId: Int): String? {
        return request(
            endpoint = "tv_channel_comments.php",
            method = "DELETE",
            params = mapOf("comment_id" to commentId),
            bypassCache = true
        )
    }

    suspend fun likeTvComment(commentId: Int): String? {
        // Like and unlike share one endpoint and differ only by POST versus DELETE.
        return request(
            endpoint = "tv_channel_likes.php",
            method = "POST",
            params = mapOf("comment_id" to commentId)
        )
    }

    suspend fun unlikeTvComment(commentId: Int): String? {
        return request(
            endpoint = "tv_channel_likes.php",
            method = "DELETE",
            params = mapOf("comment_id" to commentId)
        )
    }

    suspend fun rateTvChannel(channelId: String, rating: Int): String? {
        return request(
            endpoint = "tv_channel_ratings.php",
            method = "POST",
            params = mapOf("channel_id" to channelId, "rating" to rating)
        )
    }

    suspend fun getTvFavorites(): String? {
        return request(endpoint = "tv_favorites.php", method = "GET")
    }

    suspend fun addTvFavorite(channelId: String): String? {
        return request(
            endpoint = "tv_favorites.php",
            method = "POST",
            params = mapOf("channel_id" to channelId)
        )
    }

    suspend fun removeTvFavorite(channelId: String): String? {
        return request(
            endpoint = "tv_favorites.php",
            method = "DELETE",
            params = mapOf("channel_id" to channelId)
        )
    }

    suspend fun getTvHistory(): String? {
        return request(endpoint = "tv_recently_watched.php", method = "GET")
    }

    suspend fun updateTvHistory(channelId: String): String? {
        return request(
            endpoint = "tv_recently_watched.php",
            method = "POST",
            params = mapOf("channel_id" to channelId)
        )
    }

    suspend fun getUpcoming(): String? {
        // isProtected = false, so a 401 here does not invoke onUnauthorizedAccess;
        // getPaymentStatus and getAds do the same.
        return request(endpoint = "upcoming.php", method = "GET", isProtected = false)
    }

    suspend fun getMyReminders(): String? {
        return request(endpoint = "my_reminders.php", method = "GET")
    }

    suspend fun getActorProfile(actorId: Int): String? = withContext(Dispatchers.IO) {
        request(
            endpoint = "actor_profile.php",
            method = "GET",
            params = mapOf("actor_id" to actorId)
        )
    }

    suspend fun getPaymentStatus(): String? {
        return request(endpoint = "payment/status.php", method = "GET", isProtected = false)
    }

    /**
     * Sets the badge color stored on the server.
     */
    suspend fun setBadgeColor(color: String): String? {
        return request(
            endpoint = "payment/set_badge_color.php",
            method = "POST",
            params = mapOf("color" to color)
        )
    }

    // ─── Rewards System API ──────────────────────────────────────────────────

    suspend fun rewardsState(): String? {
        // bypassCache makes every read of the rewards state reach the server.
        return request(endpoint = "rewards/state.php", method = "GET", bypassCache = true)
    }

    suspend fun rewardsCheckin(): String? {
        return request(endpoint = "rewards/checkin.php", method = "POST", params = emptyMap())
    }

    suspend fun rewardsCheckinRaw(): ApiResult {
        // Sends the same request as rewardsCheckin but returns the full ApiResult, so the caller
        // sees code and isSuccess as well as the body.
        return requestRaw(endpoint = "rewards/checkin.php", method = "POST", params = emptyMap())
    }

    suspend fun rewardsRedeem(catalogId: Int): String? {
        return request(
            endpoint = "rewards/redeem.php",
            method = "POST",
            params = mapOf("catalog_id" to catalogId)
        )
    }

    suspend fun rewardsAdStart(): String? {
        return request(endpoint = "rewards/ad_start.php", method = "POST", params = emptyMap())
    }

    suspend fun rewardsAdComplete(ssvToken: String): String? {
        return request(
            endpoint = "rewards/ad_complete.php",
            method = "POST",
            params = mapOf("ssv_token" to ssvToken)
        )
    }

    suspend fun rewardsSpend(kind: String): String? {
        return request(
            endpoint = "rewards/spend.php",
            method = "POST",
            params = mapOf("kind" to kind)
        )
    }

    suspend fun claimSponsorVisit(sponsorId: String): String? {
        return request(
            endpoint = "sponsors/claim_visit.php",
            method = "POST",
            params = mapOf("sponsor_id" to sponsorId)
        )
    }

    // ─── Gift Points ───────────────────────────────────────────────────

    suspend fun giftPoints(identifier: String, amount: Int): String? {
        // This is a GET, but bypassCache makes every call, even one repeating the same identifier
        // and amount, reach the server.
        return request(
            endpoint = "gift_points.php",
            method = "GET",
            params = mapOf("send" to identifier, "amount" to amount),
            bypassCache = true
        )
    }

    // ─── Share System ─────────────────────────────────────────────────────────

    suspend fun shareLink(): String? {
        // Cached like any GET for ten minutes unless a write clears the cache first.
        return request(endpoint = "share/link.php", method = "GET")
    }

    suspend fun setReminder(
        mediaId: Long,
        mediaType: String,
        releaseDate: String,
        action: String
    ): String? = withContext(Dispatchers.IO) {
        // mediaId is a Long and is written by Gson as a JSON number alongside the three string
        // fields.
        request(
            endpoint = "set_reminder.php",
            method = "POST",
            params = mapOf(
                "media_id" to mediaId,
                "media_type" to mediaType,
                "release_date" to releaseDate,
                "action" to action
            )
        )
    }

    suspend fun getShortDrama(
        type: String,
        category: String? = null,
        query: String? = null,
        page: Int = 1
    ): String? {
        // A null category and query are dropped, so a type-only request sends type and page. Each
        // combination, including the page number, is a separate cache entry.
        return request(
            endpoint = "short_drama_proxy.php",
            method = "GET",
            params = mapOf(
                "type" to type,
                "category" to category,
                "query" to query,
                "page" to page
            ).filterValues { it != null }
        )
    }

    suspend fun getShortDramaFavorites(): String? {
        return request(endpoint = "short_drama_favorites.php", method = "GET")
    }

    suspend fun addShortDramaFavorite(source: String, dramaId: String): String? {
        return request(
            endpoint = "short_drama_favorites.php",
            method = "POST",
            params = mapOf("source" to source, "drama_id" to dramaId)
        )
    }

    suspend fun removeShortDramaFavorite(source: String, dramaId: String): String? {
        return request(
            endpoint = "short_drama_favorites.php",
            method = "DELETE",
            params = mapOf("source" to source, "drama_id" to dramaId)
        )
    }

    suspend fun getShortDramaComments(dramaId: String, source: String = "dramabox"): String? {
        // The comment calls here all use the same default source string, and bypassCache keeps the
        // list fresh.
        return request(
            endpoint = "short_drama_comments.php",
            method = "GET",
            params = mapOf("drama_id" to dramaId, "source" to source),
            bypassCache = true
        )
    }

    suspend fun postShortDramaComment(
        dramaId: String,
        text: String,
        source: String = "dramabox",
        parentId: Int? = null,
        imageUrl: String? = null,
        attachmentType: String? = null
    ): String? {
        return request(
            endpoint = "short_drama_comments.php",
            method = "POST",
            params = mapOf(
                "drama_id" to dramaId,
                "source" to source,
                "comment_text" to text,
                "parent_id" to parentId,
                "image_url" to imageUrl,
                "attachment_type" to attachmentType
            ).filterValues { it != null },
            bypassCache = true
        )
    }

    suspend fun editShortDramaComment(commentId: Int, text: String): String? {
        return request(
            endpoint = "short_drama_comments.php",
            method = "PUT",
            params = mapOf("comment_id" to commentId, "comment_text" to text),
            bypassCache = true
        )
    }

    suspend fun deleteShortDramaComment(commentId: Int): String? {
        return request(
            endpoint = "short_drama_comments.php",
            method = "DELETE",
            params = mapOf("comment_id" to commentId),
            bypassCache = true
        )
    }

    suspend fun likeShortDramaComment(commentId: Int): String? {
        return request(
            endpoint = "short_drama_likes.php",
            method = "POST",
            params = mapOf("comment_id" to commentId)
        )
    }

    suspend fun unlikeShortDramaComment(commentId: Int): String? {
        return request(
            endpoint = "short_drama_likes.php",
            method = "DELETE",
            params = mapOf("comment_id" to commentId)
        )
    }

    suspend fun getShortDramaRating(dramaId: String, source: String = "dramabox"): String? {
        return request(
            endpoint = "short_drama_ratings.php",
            method = "GET",
            params = mapOf("drama_id" to dramaId, "source" to source)
        )
    }

    suspend fun rateShortDrama(dramaId: String, rating: Int, source: String = "dramabox"): String? {
        return request(
            endpoint = "short_drama_ratings.php",
            method = "POST",
            params = mapOf("drama_id" to dramaId, "source" to source, "rating" to rating)
        )
    }

    suspend fun getShortDramaRecentlyWatched(limit: Int = 20): String? {
        return request(
            endpoint = "short_drama_recently_watched.php",
            method = "GET",
            params = mapOf("limit" to limit)
        )
    }

    suspend fun updateShortDramaRecentlyWatched(dramaId: String, episode: Int, source: String = "dramabox"): String? {
        // The episode is sent under the key episode_number.
        return request(
            endpoint = "short_drama_recently_watched.php",
            method = "POST",
            params = mapOf("drama_id" to dramaId, "source" to source, "episode_number" to episode)
        )
    }

    suspend fun searchUsers(query: String, limit: Int = 8): String? {
        // Cached per query and limit, so repeating a search within ten minutes returns the stored
        // reply.
        return request(
            endpoint = "search_users.php",
            method = "GET",
            params = mapOf("q" to query, "limit" to limit)
        )
    }

    suspend fun getAds(): String? = withContext(Dispatchers.IO) {
        request(endpoint = "ads.php", method = "GET", isProtected = false)
    }

    suspend fun uploadAvatar(imageBytes: ByteArray, fileName: String, mode: String = "normal"): String? =
        withContext(Dispatchers.IO) {
            // Wrapped in Dispatchers.IO because postMultipart blocks. The image goes in the file
            // part named avatar, with mode as a text field.
            postMultipart("upload_avatar.php", mapOf("mode" to mode), "avatar", fileName, imageBytes)
        }

    suspend fun uploadCommentImage(imageBytes: ByteArray, fileName: String): String? =
        withContext(Dispatchers.IO) {
            // There are no text fields, so the body holds only the image part.
            postMultipart("upload_comment_image.php", emptyMap(), "image", fileName, imageBytes)
        }

    suspend fun uploadCommentMedia(fileBytes: ByteArray, fileName: String, type: String): String? =
        withContext(Dispatchers.IO) {
            postMultipart("upload_comment_media.php", mapOf("type" to type), "file", fileName, fileBytes)
        }

    // ── Likes ─────────────────────────────────────────────────────────────────
    suspend fun lanrelinLikeCheck(tmdbId: String, mediaType: String): String? {
        // The type value selects check or trending on the same endpoint. A check repeated within
        // ten minutes returns the stored answer, unless lanrelinLike or lanrelinUnlike (POST or
        // DELETE) cleared the cache.
        return request(
            endpoint = "lanrelin_likes.php",
            method = "GET",
            params = mapOf("type" to "check", "tmdb_id" to tmdbId, "media_type" to mediaType)
        )
    }

    suspend fun lanrelinTrending(limit: Int = 20): String? {
        return request(
            endpoint = "lanrelin_likes.php",
            method = "GET",
            params = mapOf("type" to "trending", "limit" to limit)
        )
    }

    suspend fun lanrelinLike(tmdbId: String, mediaType: String): String? {
        return request(
            endpoint = "lanrelin_likes.php",
            method = "POST",
            params = mapOf("tmdb_id" to tmdbId, "media_type" to mediaType)
        )
    }

    suspend fun lanrelinUnlike(tmdbId: String, mediaType: String): String? {
        return request(
            endpoint = "lanrelin_likes.php",
            method = "DELETE",
            params = mapOf("tmdb_id" to tmdbId, "media_type" to mediaType)
        )
    }

    // ── Collaboration Folders ─────────────────────────────────────────────────
    suspend fun getCollabFolders(): String? {
        return request(endpoint = "collab_folders.php", method = "GET")
    }

    suspend fun createCollabFolder(name: String): String? {
        return request(endpoint = "collab_folders.php", method = "POST", params = mapOf("name" to name))
    }

    suspend fun inviteToCollabFolder(folderId: Int, username: String): String? {
        return request(
            endpoint = "collab_invite.php",
            method = "POST",
            params = mapOf("folder_id" to folderId, "username" to username)
        )
    }

    suspend fun respondToCollabInvite(invitationId: Int, action: String): String? {
        return request(
            endpoint = "collab_invite.php",
            method = "PUT",
            params = mapOf("invitation_id" to invitationId, "action" to action)
        )
    }

    suspend fun cancelCollabInvite(invitationId: Int): String? {
        return request(
            endpoint = "collab_invite.php",
            method = "DELETE",
            params = mapOf("invitation_id" to invitationId)
        )
    }

    suspend fun getCollabFolderItems(folderId: Int): String? {
        return request(
            endpoint = "collab_items.php",
            method = "GET",
            params = mapOf("folder_id" to folderId)
        )
    }

    suspend fun addCollabFolderItem(folderId: Int, tmdbId: String, mediaType: String): String? {
        return request(
            endpoint = "collab_items.php",
            method = "POST",
            params = mapOf("folder_id" to folderId, "tmdb_id" to tmdbId, "media_type" to mediaType)
        )
    }

    suspend fun removeCollabFolderItem(folderId: Int, tmdbId: String, mediaType: String): String? {
        return request(
            endpoint = "collab_items.php",
            method = "DELETE",
            params = mapOf("folder_id" to folderId, "tmdb_id" to tmdbId, "media_type" to mediaType)
        )
    }

    suspend fun shareWatchlistAsFolder(username: String, folderName: String? = null): String? {
        // folder_name is added only when it is non-null and not blank.
        val body = mutableMapOf<String, Any?>("username" to username).apply {
            if (!folderName.isNullOrBlank()) put("folder_name", folderName)
        }
        return request(
            endpoint = "collab_share_watchlist.php",
            method = "POST",
            params = body
        )
    }

    suspend fun getCollabMembers(folderId: Int): String? {
        return request(endpoint = "collab_members.php", method = "GET", params = mapOf("folder_id" to folderId))
    }

    suspend fun setCollabInvitePermission(folderId: Int, permission: String): String? {
        return request(
            endpoint = "collab_members.php",
            method = "PUT",
            params = mapOf("folder_id" to folderId, "invite_permission" to permission)
        )
    }

    suspend fun leaveCollabFolder(folderId: Int, transferToUserId: Int? = null): String? {
        // transfer_to_user_id is sent only when given.
        val params = buildMap<String, Any?> {
            put("folder_id", folderId)
            if (transferToUserId != null) put("transfer_to_user_id", transferToUserId)
        }
        return request(endpoint = "collab_members.php", method = "DELETE", params = params)
    }

    suspend fun removeCollabMember(folderId: Int, userId: Int): String? {
        return request(
            endpoint = "collab_members.php",
            method = "DELETE",
            params = mapOf("folder_id" to folderId, "user_id" to userId)
        )
    }

    suspend fun reportComment(
        commentId: Int,
        commentTable: String,
        reason: String? = null
    ): String? {
        // reason is omitted when null or blank.
        val params = buildMap<String, Any?>(capacity = 3) {
            put("comment_id", commentId)
            put("comment_table", commentTable)
            if (!reason.isNullOrBlank()) put("reason", reason)
        }
        return request(endpoint = "report_comment.php", method = "POST", params = params)
    }

    suspend fun hideComment(commentId: Int, commentTable: String): String? =
        request(endpoint = "hide_comment.php", method = "POST", params = mapOf(
            "comment_id" to commentId, "comment_table" to commentTable))

    suspend fun unhideComment(commentId: Int, commentTable: String): String? =
        request(endpoint = "unhide_comment.php", method = "POST", params = mapOf(
            "comment_id" to commentId, "comment_table" to commentTable))

    suspend fun getModerationQueue(
        status: String = "pending",
        limit: Int = 20,
        offset: Int = 0
    ): String? =
        request(endpoint = "reported_comments.php", method = "GET", params = mapOf(
            "status" to status, "limit" to limit, "offset" to offset))

    suspend fun getModerationPendingCount(): String? =
        request(endpoint = "reported_comments.php", method = "GET", params = mapOf(
            "count_only" to 1))

    suspend fun moderateReport(action: String, reportId: Int): String? =
        request(endpoint = "reported_comments.php", method = "POST", params = mapOf(
            "action" to action, "report_id" to reportId))

    // ── Custom Sources ────────────────────────────────────────────────────────

    suspend fun getCustomSources(
        tmdbId: String,
        mediaType: String,
        season: Int? = null,
        episode: Int? = null
    ): String? {
        val params = mutableMapOf<String, Any?>(
            "tmdb_id" to tmdbId,
            "media_type" to mediaType
        )
        // season and episode are added only when non-null, so a request without them sends just
        // tmdb_id and media_type.
        if (season != null) params["season"] = season
        if (episode != null) params["episode"] = episode
        return request(
            endpoint = "custom_sources.php",
            method = "GET",
            params = params
        )
    }

    // ── Custom Content Override ───────────────────────────────────────────────

    suspend fun getCustomContentOverride(tmdbId: String, mediaType: String): String? {
        return request(
            endpoint = "custom_content.php",
            method = "GET",
            params = mapOf("tmdb_id" to tmdbId, "media_type" to mediaType)
        )
    }

    // ── Eksik İçerik Talebi ───────────────────────────────────────────────────

    suspend fun requestMissingEpisode(tmdbId: Long, season: Int): String? {
        // Both missing-content requests post type "tv". This one sends the season number, while
        // requestMissingSeason sends action missing_season instead.
        return request(
            endpoint = "missing_content.php",
            method = "POST",
            params = mapOf("tmdb_id" to tmdbId, "type" to "tv", "season" to season)
        )
    }

    suspend fun requestMissingSeason(tmdbId: Long): String? {
        return request(
            endpoint = "missing_content.php",
            method = "POST",
            params = mapOf("tmdb_id" to tmdbId, "type" to "tv", "action" to "missing_season")
        )
    }
}
