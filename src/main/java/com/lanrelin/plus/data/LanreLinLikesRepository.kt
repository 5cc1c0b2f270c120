/*
 * Wraps four like-related ApiClient calls, each run on the IO dispatcher, and turns the raw JSON
 * string each returns into a Kotlin Result. A null response or any Exception from the call or the
 * parsing becomes Result.failure instead of being thrown. getTrending maps an "items" array into
 * LanreLinLikeItem values, while check, like and unlike read only the "liked" flag and the
 * "count". The repository keeps no state of its own, so its calls need no particular order.
 */
package com.lanrelin.plus.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LanreLinLikesRepository(private val api: ApiClient = ApiClient) {

    suspend fun getTrending(limit: Int = 20): Result<List<LanreLinLikeItem>> = withContext(Dispatchers.IO) {
        try {
            val raw = api.lanrelinTrending(limit) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            // A missing "items" key gives an empty success list, not a failure.
            val arr = json.optJSONArray("items") ?: JSONArray()
            val list = mutableListOf<LanreLinLikeItem>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, which fails the whole call
                // instead of skipping that entry.
                val o = arr.getJSONObject(i)
                // Optional text fields become null for both JSON null and blank strings, and
                // vote_average is null when absent or null. A missing tmdb_id or like_count
                // defaults to 0.
                list.add(LanreLinLikeItem(
                    tmdbId = o.optInt("tmdb_id"),
                    mediaType = o.optString("media_type"),
                    likeCount = o.optInt("like_count"),
                    likedByMe = o.optBoolean("liked_by_me", false),
                    title = if (o.isNull("title")) null else o.optString("title").takeIf { it.isNotBlank() },
                    posterUrl = if (o.isNull("poster_url")) null else o.optString("poster_url").takeIf { it.isNotBlank() },
                    overview = if (o.isNull("overview")) null else o.optString("overview").takeIf { it.isNotBlank() },
                    voteAverage = if (o.has("vote_average") && !o.isNull("vote_average")) o.optDouble("vote_average") else null,
                    year = if (o.isNull("year")) null else o.optString("year").takeIf { it.isNotBlank() }
                ))
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun check(tmdbId: String, mediaType: String): Result<Pair<Boolean, Int>> = withContext(Dispatchers.IO) {
        try {
            val raw = api.lanrelinLikeCheck(tmdbId, mediaType) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            // Absent keys default to false and 0, so a body without them still succeeds.
            Result.success(json.optBoolean("liked") to json.optInt("count"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun like(tmdbId: String, mediaType: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val raw = api.lanrelinLike(tmdbId, mediaType) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            // A response without "count" yields 0 rather than a failure.
            Result.success(json.optInt("count"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun unlike(tmdbId: String, mediaType: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val raw = api.lanrelinUnlike(tmdbId, mediaType) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            Result.success(json.optInt("count"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
