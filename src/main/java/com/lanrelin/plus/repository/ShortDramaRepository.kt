/*
 * Wraps ApiClient calls to several PHP endpoints for short dramas. These cover catalogue data from
 * two sources, routed through one proxy endpoint, plus comments, likes, favorites, ratings, watch
 * history and a user list. Most reads go through safeRequest, which runs on the IO dispatcher,
 * retries null responses and parses the body with Gson into the requested type, so every failure
 * surfaces as null. Writes call apiClient.request directly with the protected flag set, and their
 * Boolean result only means a non-null response came back; they do not parse the body or retry.
 * The only state is one Gson instance, and nothing is cached between calls.
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.DramaBoxEpisode
import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.MyListResponse
import com.lanrelin.plus.data.ReelShortEpisode
import com.lanrelin.plus.data.ReelShortSearchItem
import com.lanrelin.plus.data.ReelShortShelf
import com.lanrelin.plus.data.ShortDramaCommentResponse
import com.lanrelin.plus.data.ShortDramaFavorite
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.ShortDramaRating
import com.lanrelin.plus.data.ShortDramaRecentlyWatched
import com.lanrelin.plus.data.ShortDramaVideo
import com.lanrelin.plus.data.UserSuggestion
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShortDramaRepository(
    private val apiClient: ApiClient
) {
    /**
     * Shared by every safeRequest call. Gson holds no per-call state, so one instance can be
     * reused across coroutines.
     */
    private val gson = Gson()

    // Retries a failed request with a growing delay, then parses the body; parse errors yield null.
    private suspend inline fun <reified T> safeRequest(
        endpoint: String,
        params: Map<String, Any?>? = null,
        method: String = "GET",
        isProtected: Boolean = false,
        retries: Int = 2
    ): T? = withContext(Dispatchers.IO) {
        // Holds the most recent response. It stays null only if every attempt returned null.
        var lastRes: String? = null
        // With the default retries of 2 this makes up to three attempts.
        for (i in 0..retries) {
            lastRes = apiClient.request(endpoint, method, params, null, isProtected)
            if (lastRes != null) break
            if (i < retries) {
                // The wait grows linearly: 500 ms after the first failure and 1000 ms after the
                // second. The last attempt is followed by no wait, so the worst case adds 1.5 s.
                delay(500L * (i + 1))
            }
        }
        if (lastRes == null) return@withContext null
        return@withContext try {
            // The anonymous TypeToken subclass captures the full generic type, such as
            // List<ShortDramaFavorite>. That is why the function is inline with a reified T. For
            // Map<String, Any> targets, Gson turns JSON numbers into Double, which the mappers
            // below rely on.
            val typeToken = object : TypeToken<T>() {}
            gson.fromJson<T>(lastRes, typeToken.type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses the dedicated apiClient.searchUsers call and org.json instead of safeRequest. It gets
     * one attempt with no retry, and any failure becomes an empty list rather than null.
     */
    suspend fun searchUsers(query: String): List<UserSuggestion> = withContext(Dispatchers.IO) {
        try {
            val res = apiClient.searchUsers(query) ?: return@withContext emptyList()
            val json = JSONObject(res)
            val arr = json.optJSONArray("users") ?: return@withContext emptyList()
            val list = mutableListOf<UserSuggestion>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    UserSuggestion(
                        id = obj.optInt("id"),
                        username = obj.optString("username"),
                        displayName = if (obj.isNull("display_name")) null else obj.optString("display_name").takeIf { it.isNotBlank() },
                        avatarUrl = if (obj.isNull("avatar_url")) null else obj.optString("avatar_url").takeIf { it.isNotBlank() }
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Shifts zero-based episode numbering so it starts at 1.
    private fun normalizeReelShortEpisodes(
        episodes: List<ReelShortEpisode>?
    ): List<ReelShortEpisode>? {
        if (episodes.isNullOrEmpty()) return episodes
        val minEp = episodes.minOf { it.episode }
        // Only a minimum of exactly 0 triggers the shift. For example, 0,1,2 becomes 1,2,3, while
        // 1,2,3 or a list starting at -1 is returned untouched.
        if (minEp != 0) return episodes

        return episodes.map {
            // copy leaves the input list untouched and returns shifted copies.
            it.copy(episode = it.episode + 1)
        }
    }

    // Shifts zero-based episode numbering so it starts at 1.
    private fun normalizeDramaboxEpisodes(
        episodes: List<DramaBoxEpisode>?
    ): List<DramaBoxEpisode>? {
        if (episodes.isNullOrEmpty()) return episodes
        val minEp = episodes.minOf { it.episodeNumber }
        // Same rule as the ReelShort version, applied to episodeNumber.
        if (minEp != 0) return episodes

        return episodes.map {
            it.copy(episodeNumber = it.episodeNumber + 1)
        }
    }

    // DramaBox
    suspend fun fetchDramaboxForYou(): List<ShortDramaItem>? {
        val rawList = safeRequest<List<Map<String, Any>>>(
            endpoint = "short_drama_proxy.php",
            params = mapOf("source" to "dramabox", "action" to "foryou")
        )
        // Keys are read from the raw Gson map, and a missing id or title becomes an empty string.
        // chapterCount only accepts a numeric value, so 80.0 gives 80, while a quoted "80" fails
        // the Double cast and gives 0.
        return rawList?.map { map ->
            ShortDramaItem(
                id = map["bookId"]?.toString() ?: "",
                source = "dramabox",
                title = map["bookName"]?.toString() ?: "",
                cover = map["coverWap"]?.toString() ?: "",
                description = map["introduction"]?.toString(),
                chapterCount = (map["chapterCount"] as? Double)?.toInt() ?: 0,
                playCount = map["playCount"]?.toString()
            )
        }
    }

    /**
     * Uses the same key mapping as fetchDramaboxForYou but leaves playCount unset.
     */
    suspend fun fetchDramaboxDetail(bookId: String): ShortDramaItem? {
        val map = safeRequest<Map<String, Any>>(
            endpoint = "short_drama_proxy.php",
            params = mapOf("source" to "dramabox", "action" to "detail", "bookId" to bookId)
        )
        if (map == null) return null
        return ShortDramaItem(
            id = map["bookId"]?.toString() ?: "",
            source = "dramabox",
            title = map["bookName"]?.toString() ?: "",
            cover = map["coverWap"]?.toString() ?: "",
            description = map["introduction"]?.toString(),
            chapterCount = (map["chapterCount"] as? Double)?.toInt() ?: 0
        )
    }

    suspend fun fetchDramaboxEpisodes(bookId: String): List<DramaBoxEpisode>? {
        val episodes = safeRequest<List<DramaBoxEpisode>>(
            endpoint = "short_drama_proxy.php",
            params = mapOf("source" to "dramabox", "action" to "allEpisode", "bookId" to bookId)
        )
        // Null from a failed request passes through the normalizer unchanged.
        return normalizeDramaboxEpisodes(episodes)
    }

    suspend fun fetchDramaboxVideo(episodeId: String): ShortDramaVideo? {
        return safeRequest<ShortDramaVideo>(
            endpoint = "short_drama_proxy.php",
            params = mapOf("source" to "dramabox", "action" to "episode", "episodeId" to episodeId)
        )
    }

    // ReelShort
    suspend fun fetchReelShortDetail(
        bookId: String,
        title: String,
        lang: String = "en"
    ): ShortDramaItem? {
        val response = safeRequest<Map<String, Any>>(
            endpoint = "short_drama_proxy.php",
            params = mapOf("source" to "reelshort", "action" to "detail", "book_id" to bookId, "title" to title, "lang" to lang)
        )
        if (response == null) return null

        // Used only as a fallback count. If "total" is missing or not numeric and online_base has
        // 12 entries, chapterCount is 12.
        val onlineBase = response["online_base"] as? List<*>
        return ShortDramaItem(
            id = response["book_id"]?.toString() ?: bookId,
            source = "reelshort",
            title = response["book_title"]?.toString() ?: title,
            cover = response["book_pic"]?.toString() ?: "",
            description = response["book_desc"] as? String ?: response["description"] as? String ?: response["special_desc"] as? String,
            chapterCount = (response["total"] as? Double)?.toInt() ?: onlineBase?.size ?: 0,
            language = response["language"]?.toString() ?: lang
        )
    }

    suspend fun fetchReelShortHome(lang: String = "en"): List<ReelShortShelf>? {
        return safeRequest<List<ReelShortShelf>>(
            endpoint = "short_drama_proxy.php",
            params = mapOf("source" to "reelshort", "action" to "home", "lang" to lang)
        )
    }

    suspend fun searchReelShort(query: String, lang: String = "en"): List<ShortDramaItem>? {
        val searchRawList = safeRequest<List<ReelShortSearchItem>>(
            endpoint = "short_drama_proxy.php",
            params = mapOf("source" to "reelshort", "action" to "search", "q" to query, "lang" to lang)
        )
        // Fields come from the typed ReelShortSearchItem. The language falls back to the requested
        // lang when the item has none.
        return searchRawList?.map { rsItem ->
            ShortDramaItem(
                id = rsItem.bookId,
                source = "reelshort",
                title = rsItem.title,
                cover = rsItem.cover,
                chapterCount = rsItem.chapters,
                slug = rsItem.slug,
                language = rsItem.language ?: lang
            )
        }
    }

    suspend fun fetchReelShortEpisodes(bookId: String, title: String, lang: String = "en"): List<ReelShortEpisode>? {
        // Blank inputs skip the network call entirely. The caller then sees the same null as a
        // failed request.
        if (bookId.isBlank() || title.isBlank()) return null
        val episodes = safeRequest<List<ReelShortEpisode>>(
            endpoint = "short_drama_proxy.php",
            params = mapOf("source" to "reelshort", "action" to "episodes", "book_id" to bookId, "title" to title, "lang" to lang)
        )
        return normalizeReelShortEpisodes(episodes)
    }

    suspend fun fetchReelShortVideo(
        bookId: String,
        title: String,
        episode: Int,
        chapterId: String,
        lang: String = "en"
    ): ShortDramaVideo? {
        // Any blank identifier returns null without a request. The episode number is sent as an
        // Int in params.
        if (bookId.isBlank() || title.isBlank() || chapterId.isBlank()) return null
        return safeRequest<ShortDramaVideo>(
            endpoint = "short_drama_proxy.php",
            params = mapOf(
                "source" to "reelshort",
                "action" to "video",
                "book_id" to bookId,
                "title" to title,
                "episode" to episode,
                "chapter_id" to chapterId,
                "lang" to lang
            )
        )
    }

    // Comments
    suspend fun loadComments(dramaId: String, source: String): ShortDramaCommentResponse? {
        // This read runs with isProtected left at its default of false.
        return safeRequest<ShortDramaCommentResponse>(
            endpoint = "short_drama_comments.php",
            params = mapOf("drama_id" to dramaId, "source" to source)
        )
    }

    suspend fun postComment(
        dramaId: String,
        source: String,
        text: String,
        parentId: Int? = null,
        imageUrl: String? = null,
        attachmentType: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // Optional fields are added only when non-null, so the request omits them instead of
        // sending null values.
        val params = mutableMapOf<String, Any?>(
            "drama_id" to dramaId,
            "source" to source,
            "comment_text" to text
        )
        parentId?.let { params["parent_id"] = it }
        imageUrl?.let { params["image_url"] = it }
        attachmentType?.let { params["attachment_type"] = it }

        // Unlike the reads, this call has no retry and no parsing. The positional arguments match
        // safeRequest's order, with the fifth being isProtected.
        apiClient.request(
            "short_drama_comments.php",
            "POST",
            params,
            null,
            true
        ) != null
    }

    /**
     * Only the comment id and new text are sent; the drama and source are not part of the request.
     */
    suspend fun editComment(commentId: Int, text: String): Boolean = withContext(Dispatchers.IO) {
        val res = apiClient.request(
            "short_drama_comments.php",
            "PUT",
            mapOf(
                "comment_id" to commentId,
                "comment_text" to text
            ),
            null,
            true
        )
        res != null
    }

    /**
     * Sends a DELETE to the same endpoint that handles posting and editing comments.
     */
    suspend fun deleteComment(commentId: Int): Boolean = withContext(Dispatchers.IO) {
        val res = apiClient.request(
            "short_drama_comments.php",
            "DELETE",
            mapOf(
                "comment_id" to commentId
            ),
            null,
            true
        )
        res != null
    }

    /**
     * Liking and unliking share short_drama_likes.php and differ only in the HTTP method, POST
     * here and DELETE below.
     */
    suspend fun likeComment(commentId: Int): Boolean = withContext(Dispatchers.IO) {
        val res = apiClient.request(
            "short_drama_likes.php",
            "POST",
            mapOf("comment_id" to commentId),
            null,
            true
        )
        res != null
    }

    suspend fun unlikeComment(commentId: Int): Boolean = withContext(Dispatchers.IO) {
        val res = apiClient.request(
            "short_drama_likes.php",
            "DELETE",
            mapOf("comment_id" to commentId),
            null,
            true
        )
        res != null
    }

    // Favorites, ratings and watch history
    suspend fun loadFavorites(): List<ShortDramaFavorite>? {
        // A protected GET with no parameters, so the server must identify the user from the
        // protected request itself.
        return safeRequest<List<ShortDramaFavorite>>(
            endpoint = "short_drama_favorites.php",
            isProtected = true
        )
    }

    /**
     * Adding and removing a favorite share one endpoint and the same source and drama_id pair, and
     * differ only in the method.
     */
    suspend fun addFavorite(source: String, dramaId: String): Boolean = withContext(Dispatchers.IO) {
        val res = apiClient.request(
            "short_drama_favorites.php",
            "POST",
            mapOf("source" to source, "drama_id" to dramaId),
            null,
            true
        )
        res != null
    }

    suspend fun removeFavorite(source: String, dramaId: String): Boolean = withContext(Dispatchers.IO) {
        val res = apiClient.request(
            "short_drama_favorites.php",
            "DELETE",
            mapOf("source" to source, "drama_id" to dramaId),
            null,
            true
        )
        res != null
    }

    suspend fun loadRating(dramaId: String, source: String): ShortDramaRating? {
        // This rating read is not marked protected, unlike rateDrama, which is.
        return safeRequest<ShortDramaRating>(
            endpoint = "short_drama_ratings.php",
            params = mapOf("drama_id" to dramaId, "source" to source)
        )
    }

    suspend fun rateDrama(source: String, dramaId: String, rating: Int): Boolean = withContext(Dispatchers.IO) {
        val res = apiClient.request(
            "short_drama_ratings.php",
            "POST",
            mapOf("source" to source, "drama_id" to dramaId, "rating" to rating),
            null,
            true
        )
        res != null
    }

    /**
     * The episode is sent under the key episode_number.
     */
    suspend fun addRecentlyWatched(source: String, dramaId: String, episode: Int): Boolean = withContext(Dispatchers.IO) {
        val res = apiClient.request(
            "short_drama_recently_watched.php",
            "POST",
            mapOf("source" to source, "drama_id" to dramaId, "episode_number" to episode),
            null,
            true
        )
        res != null
    }

    suspend fun loadRecentlyWatched(): List<ShortDramaRecentlyWatched>? {
        // Like loadFavorites, this is a protected GET with no parameters.
        return safeRequest<List<ShortDramaRecentlyWatched>>(
            endpoint = "short_drama_recently_watched.php",
            isProtected = true
        )
    }

    suspend fun loadMyList(): List<MyListItem>? {
        val res = safeRequest<MyListResponse>(
            endpoint = "one_my_list.php",
            isProtected = true
        )
        // Returns only the items list. The result is null when the request fails, when parsing
        // fails, or when the response has no items.
        return res?.items
    }
}
