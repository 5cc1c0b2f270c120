/*
 * Puts two network sources behind suspend functions that return plain Kotlin values. Channel and
 * category lists come typed from the live TV API. Per-channel and per-user data arrive from
 * ApiClient as raw JSON strings and are parsed here with org.json or Gson. Every read turns a null
 * response or any exception into an empty list or map, 0 or 0f, so callers cannot tell a failure
 * from no data. The two write calls pass their arguments straight to ApiClient.
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.LiveTvApi
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TvCategory
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.data.TvEpgProgramme
import com.lanrelin.plus.data.TvStream
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * TV repository.
 *
 * Uses [ApiClient] for favorites, history, comments, ratings and streams,
 * and [LiveTvApi] for channel data.
 */
class TvRepository(private val apiClient: ApiClient) {

    private val gson = Gson()
    private val liveTvApi = NetworkClient.liveTvApi

    // ── Live TV API ───────────────────────────────────────────────────────

    suspend fun getChannels(): List<TvChannel> = try {
        // Failures are printed, then replaced by an empty list. getCategories below does the same,
        // and only these two log.
        liveTvApi.getChannels()
    } catch (e: Exception) { e.printStackTrace(); emptyList() }

    suspend fun getCategories(): List<TvCategory> = try {
        liveTvApi.getCategories()
    } catch (e: Exception) { e.printStackTrace(); emptyList() }

    // ── Online status ─────────────────────────────────────────────────────

    suspend fun getOnlineChannelIds(): List<String> {
        val res = apiClient.getOnlineChannelIds() ?: return emptyList()
        return try {
            // Expects an object such as {"online_channels":["a","b"]}, which gives ["a","b"]. A
            // missing key or a non-array value throws and gives an empty list.
            JSONObject(res).getJSONArray("online_channels").let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            }
        } catch (_: Exception) { emptyList() }
    }

    // ── IPTV-org streams ──────────────────────────────────────────────────

    suspend fun getIptvOrgStreamChannelIds(): List<String> {
        return try {
            // Null and blank channel ids are dropped. Duplicates are kept, since nothing removes
            // them.
            liveTvApi.getStreams().mapNotNull { it.channel }.filter { it.isNotBlank() }
        } catch (_: Exception) { emptyList() }
    }

    // ── Top-rated ────────────────────────────────────────────────────────

    suspend fun getTopRated(): Map<String, Float> {
        val res = apiClient.getTvTopRated() ?: return emptyMap()
        return try {
            val type = object : TypeToken<List<Map<String, Any>>>() {}.type
            val list: List<Map<String, Any>> = gson.fromJson(res, type)
            // Gson reads numbers in an untyped map as Double, so the Number cast holds. For
            // example, {"channel_id":"x","avg_rating":4.5} gives "x" to 4.5f. A missing id becomes
            // the key "", and for a repeated id the last entry wins.
            list.associate { (it["channel_id"] as? String ?: "") to ((it["avg_rating"] as? Number)?.toFloat() ?: 0f) }
        } catch (_: Exception) { emptyMap() }
    }

    // ── Streams ──────────────────────────────────────────────────────────

    suspend fun getStreams(channelId: String): List<TvStream> {
        val res = apiClient.getTvStreams(channelId) ?: return emptyList()
        return try {
            // The array under "data" is turned back into text so that Gson can map it to TvStream
            // objects.
            val data = JSONObject(res).getJSONArray("data")
            gson.fromJson(data.toString(), object : TypeToken<List<TvStream>>() {}.type)
        } catch (_: Exception) { emptyList() }
    }

    // ── Comments ─────────────────────────────────────────────────────────

    suspend fun getComments(channelId: String): List<Comment> {
        val res = apiClient.getTvComments(channelId) ?: return emptyList()
        return try {
            val arr = JSONObject(res).getJSONArray("comments")
            gson.fromJson(arr.toString(), object : TypeToken<List<Comment>>() {}.type)
        } catch (_: Exception) { emptyList() }
    }

    suspend fun postComment(channelId: String, text: String, parentId: Int?, imageUrl: String? = null) {
        // Nothing is caught here, so ApiClient errors reach the caller, unlike in the read
        // methods.
        apiClient.postTvComment(channelId, text, parentId, imageUrl)
    }

    // ── Ratings ──────────────────────────────────────────────────────────

    suspend fun getRating(channelId: String): Float {
        // optDouble gives 0.0 when "avg_rating" is absent, so a channel with no ratings reads as
        // 0f.
        val res = apiClient.getTvRating(channelId) ?: return 0f
        return try { JSONObject(res).optDouble("avg_rating", 0.0).toFloat() } catch (_: Exception) { 0f }
    }

    suspend fun getRatingCount(channelId: String): Int {
        // This makes the same request as getRating, so asking for both costs two calls.
        val res = apiClient.getTvRating(channelId) ?: return 0
        return try { JSONObject(res).optInt("total_ratings", 0) } catch (_: Exception) { 0 }
    }

    suspend fun rateChannel(channelId: String, rating: Int) {
        // Like postComment, this lets exceptions through and returns nothing.
        apiClient.rateTvChannel(channelId, rating)
    }

    // ── EPG ──────────────────────────────────────────────────────────────

    suspend fun getEpg(channelId: String): List<TvEpgProgramme> {
        val res = apiClient.getTvEpg(channelId) ?: return emptyList()
        return try {
            // The EPG body is parsed as a bare JSON array, while the other endpoints wrap their
            // data in an object.
            gson.fromJson(res, object : TypeToken<List<TvEpgProgramme>>() {}.type)
        } catch (_: Exception) { emptyList() }
    }

    // ── Favorites & History ──────────────────────────────────────────────

    suspend fun getFavorites(): List<String> {
        val res = apiClient.getTvFavorites() ?: return emptyList()
        return try {
            JSONObject(res).getJSONArray("favorite_ids").let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            }
        } catch (_: Exception) { emptyList() }
    }

    suspend fun getHistory(): List<String> {
        // Same parsing as getFavorites, but reads "recently_watched_ids". The ids keep the order
        // of the response.
        val res = apiClient.getTvHistory() ?: return emptyList()
        return try {
            JSONObject(res).getJSONArray("recently_watched_ids").let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            }
        } catch (_: Exception) { emptyList() }
    }
}
