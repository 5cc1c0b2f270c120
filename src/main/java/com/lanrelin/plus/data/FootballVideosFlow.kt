/*
 * Emits video lists for one query to a flow collector, first any list cached under
 * "videos_<query>" and then a freshly fetched one. The fresh list joins results from the
 * repository API with highlights parsed from a public JSON feed, with duplicates removed. The
 * joined list is written back to the cache before it is emitted. A failure in either source only
 * empties that source's part, so one source can still produce results while the other fails.
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.model.VideoItemDto
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class FootballVideosFlow(
    private val query: String,
    private val repository: FootballRepository
) {
    suspend fun collect(flowCollector: FlowCollector<List<VideoItemDto>>) {
        val cacheKey = "videos_$query"
        
        // Cached videos are shown first, before the network results arrive.
        val type = object : TypeToken<List<VideoItemDto>>() {}.type
        // A null result means nothing is stored under this key yet, so nothing is emitted at this
        // point.
        val cached = repository.cache.get(cacheKey, type) as List<VideoItemDto>?
        if (cached != null) {
            flowCollector.emit(cached)
        }

        try {
            // Any API failure, a response that is not ok, or null data all become an empty list
            // here, so the feed below still runs.
            val results = runCatching {
                val remoteData = repository.api.getVideos(query)
                if (remoteData.ok && remoteData.data != null) remoteData.data else emptyList()
            }.getOrDefault(emptyList())
            
            // Extra highlights scraped from the ScoreBat public feed
            val scorebatVideos = try {
                val conn = URL(stubUrl("https://www.scorebat.com/video-api/v3/feed/")).openConnection() as HttpURLConnection
                // Connect and read are each limited to 5 seconds, so a slow feed delays the fresh
                // emission by a bounded amount.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                val raw = conn.inputStream.bufferedReader().use { it.readText() }
                val obj = JSONObject(raw)
                val array = obj.optJSONArray("response")
                val vList = mutableListOf<VideoItemDto>()
                if (array != null) {
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i)
                        val t = item.optString("title")
                        val thmb = item.optString("thumbnail")
                        val videosArray = item.optJSONArray("videos")
                        var embed = ""
                        if (videosArray != null && videosArray.length() > 0) {
                            val embStr = videosArray.getJSONObject(0).optString("embed")
                            // Captures the src attribute value from the embed HTML, quoted with '
                            // or "; for src="abc" the first group is abc.
                            val srcRegex = Regex("src=['\"]([^'\"]+)['\"]")
                            val match = srcRegex.find(embStr)
                            if (match != null) embed = match.groupValues[1]
                        }
                        // Feed items without a title or a parsed embed URL are dropped.
                        if (t.isNotBlank() && embed.isNotBlank()) {
                            // The id is built from the title's hash, so two items with the same
                            // title get the same id. The time is the fetch time, not a publish
                            // time.
                            vList.add(
                                VideoItemDto(
                                    videoId = "sb_${t.hashCode()}",
                                    title = t,
                                    ownerTitle = "ScoreBat HD",
                                    timeUtc = System.currentTimeMillis() / 1000,
                                    imageUrl = thmb,
                                    iframe = embed,
                                    embed = embed
                                )
                            )
                        }
                    }
                }
                vList
            } catch (e: Throwable) {
                // Catching Throwable keeps any feed failure from discarding the API results.
                emptyList()
            }

            // distinctBy keeps the first occurrence, so API items win over feed items with the
            // same key. Items with a null videoId are keyed by title.
            val combined = (results + scorebatVideos).distinctBy { it.videoId ?: it.title }

            // An empty result neither overwrites the cache nor emits, so the cached list stays the
            // last value the collector saw.
            if (combined.isNotEmpty()) {
                repository.cache.put(cacheKey, combined)
                flowCollector.emit(combined)
            }
        } catch (e: Exception) {
            // The empty list is emitted only when no cached list was emitted, so the collector
            // still receives a value.
            if (cached == null) {
                flowCollector.emit(emptyList())
            }
        }
    }
}
