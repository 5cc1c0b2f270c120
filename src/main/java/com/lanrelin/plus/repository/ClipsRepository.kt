package com.lanrelin.plus.repository

import android.util.Log
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.remote.ClipsApi
import com.lanrelin.plus.data.remote.dto.ClipDto
import com.lanrelin.plus.domain.model.Clip
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

@Singleton
class ClipsRepository
@Inject
constructor(
        private val api: ClipsApi
) {
    suspend fun getClips(
            target: String? = null,
            mediaType: String? = null,
            limit: Int = 100,
            offset: Int = 0
    ): Result<List<Clip>> =
            withContext(Dispatchers.IO) {
                // Any exception thrown by the API call or by the mapping becomes Result.failure,
                // so callers must check the Result instead of catching.
                try {
                    val dtos = api.getClips(target, mediaType, limit, offset)
                    Log.d(
                            "ClipsApi",
                            "GET target=$target mediaType=$mediaType → count=${dtos.size}"
                    )
                    // The mapping keeps the API's order, one Clip for each DTO.
                    Result.success(dtos.map { it.toDomain() })
                } catch (e: Exception) {
                    Log.e("ClipsApi", "Error fetching clips", e)
                    Result.failure(e)
                }
            }

    // Network and parse errors come back as an empty list, so callers cannot tell a failure from
    // an empty feed.
    suspend fun fetchCustomShortDramas(): List<ShortDramaItem> =
            withContext(Dispatchers.IO) {
                try {
                    val request =
                            Request.Builder()
                                    .url("https://www.shortclips.example/clips/customshortdramas.php")
                                    .header("Cache-Control", "no-cache, no-store")
                                    .build()
                    // execute blocks the calling thread, which is why the whole body runs on
                    // Dispatchers.IO.
                    val response = NetworkClient.httpClient.newCall(request).execute()
                    // The body can only be read once, so it is kept here for both the parse and
                    // the error log.
                    val body = response.body?.string()
                    // A body starting with "<" is an HTML page, not the expected JSON list
                    if (response.isSuccessful && !body.isNullOrBlank() && !body.trim().startsWith("<")) {
                        val gson = Gson()
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds ShortDramaItem objects rather than generic maps.
                        val type =
                            object : TypeToken<List<ShortDramaItem>>() {}.type
                        val list: List<ShortDramaItem> = gson.fromJson(body, type)
                        if (list.isNotEmpty()) {
                            Log.d("ClipsApi", "Fetched ${list.size} custom short dramas from https://www.shortclips.example/clips/customshortdramas.php")
                        }
                        // Items with a blank id are dropped and the rest are shuffled again on
                        // each call: five items with one blank id give four in random order.
                        list.filter { it.id.isNotBlank() }.shuffled()
                    } else {
                        Log.e("ClipsApi", "Failed customshortdramas.php code=${response.code} body=$body")
                        emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("ClipsApi", "Error fetching customshortdramas.php", e)
                    emptyList()
                }
            }

    // Fills gaps with defaults. A missing videoType becomes "mp4" and a blank title becomes
    // "Untitled Clip". isNewSeason uses the DTO's own value when present; otherwise a badge such
    // as "new season 3" gives true and a null badge gives false.
    private fun ClipDto.toDomain(): Clip =
            Clip(
                    id = id,
                    mediaId = mediaId,
                    mediaType = mediaType,
                    videoUrl = videoUrl,
                    videoType = videoType ?: "mp4",
                    title = title.ifBlank { "Untitled Clip" },
                    description = description?.takeIf { it.isNotBlank() },
                    posterUrl = posterUrl,
                    backdropUrl = backdropUrl,
                    genres = genres ?: emptyList(),
                    releaseYear = releaseYear?.takeIf { it.isNotBlank() },
                    voteAverage = voteAverage,
                    ageRating = ageRating,
                    seasonsCount = seasonsCount,
                    customBadgeText = customBadgeText,
                    isNewSeason =
                            isNewSeason
                                    ?: (customBadgeText?.contains("New Season", ignoreCase = true)
                                            ?: false),
                    displayTarget = displayTarget ?: "both",
                    aspectRatio = aspectRatio ?: "auto"
            )
}
