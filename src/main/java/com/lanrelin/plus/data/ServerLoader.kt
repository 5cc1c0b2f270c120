/*
 * Keeps the list of playback sources the app offers, starting from a built-in list and reshaping
 * it from a JSON config fetched over HTTP. init stores the preferences handle, and
 * loadFromCacheOrSchedule applies any cached config at once, then starts a background thread that
 * tries each endpoint until one answers 200, caches that body and applies it. applyOrderConfig
 * merges server-defined sources into the built-ins by id, drops disabled ids, orders the rest and
 * publishes the result by replacing currentSources in one assignment. Readers therefore see either
 * the built-in list or a complete list from the last config that parsed.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all state in a single process-wide object, so every caller shares one source list and one
 * preferences handle.
 */
object ServerLoader {
    private const val PREFS_NAME = "playback_servers_cache"
    private const val KEY_ORDER_JSON = "order_json"
    /**
     * Stores the time of each successful fetch next to the cached body; the loading path in this
     * object reads only the body.
     */
    private const val KEY_LAST_UPDATE = "last_update_timestamp"
    
    private const val CACHE_DURATION_MS = 24 * 60 * 60 * 1000L

    /**
     * Stays null until init runs, and loadFromCacheOrSchedule does nothing without it.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Tried strictly in this order, and the first endpoint that answers HTTP 200 ends the search,
     * so earlier entries take priority over later ones.
     */
    private val API_URLS = listOf(
        DomainManager.buildBackendUrl("forappplaybacksourceservers.php"),
        DomainManager.buildSiteUrl("s/forappplaybacksourceservers.php"),
        "https://www.app-mirror.example/s/forappplaybacksourceservers.php",
        "https://www.main-site.example/s/forappplaybacksourceservers.php",
        "https://www.fallback-mirror.example/s/forappplaybacksourceservers.php"
    )

    /**
     * Built-in sources that are published before any config is applied. Their ids are the keys
     * that the remote "order", "disabled" and "servers" entries refer to, and they are also the
     * base into which remote servers are merged.
     */
    private val masterSources = listOf(
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "server0_clean",
            label = "Server 0 (Clean HD)",
            movieUrl = { id -> "https://stream-site.example/movie/$id" },
            tvUrl = { id, season, episode -> "https://stream-site.example/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "videasy",
            label = "Videasy",
            movieUrl = { id -> "https://player.videasy.ws/embed/movie/$id" },
            movieUrlCandidates = listOf(
                { id -> "https://player.videasy.ws/embed/movie/$id" },
                { id -> "https://www.videasy.ws/embed/movie/$id" }
            ),
            tvUrl = { id, season, episode -> "https://player.videasy.ws/embed/tv/$id/$season/$episode" },
            tvUrlCandidates = listOf(
                { id, season, episode -> "https://player.videasy.ws/embed/tv/$id/$season/$episode" },
                { id, season, episode -> "https://www.videasy.ws/embed/tv/$id/$season/$episode" }
            )
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "vidsrc",
            label = "VidSrc",
            movieUrl = { id -> "https://vidsrc.sh/embed/movie/$id" },
            movieUrlCandidates = listOf(
                { id -> "https://vidsrc.sh/embed/movie/$id" },
                { id -> "https://www.vidsrc.sh/embed/movie/$id" }
            ),
            tvUrl = { id, season, episode -> "https://vidsrc.sh/embed/tv/$id/$season/$episode" },
            tvUrlCandidates = listOf(
                { id, season, episode -> "https://vidsrc.sh/embed/tv/$id/$season/$episode" },
                { id, season, episode -> "https://www.vidsrc.sh/embed/tv/$id/$season/$episode" }
            )
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "multiembed",
            label = "MultiEmbed",
            movieUrl = { id -> "https://multiembed.mov/?video_id=$id&tmdb=1" },
            movieUrlCandidates = listOf(
                { id -> "https://multiembed.mov/?video_id=$id&tmdb=1" }
            ),
            tvUrl = { id, season, episode -> "https://multiembed.mov/?video_id=$id&tmdb=1&s=$season&e=$episode" },
            tvUrlCandidates = listOf(
                { id, season, episode -> "https://multiembed.mov/?video_id=$id&tmdb=1&s=$season&e=$episode" }
            )
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "2embed",
            label = "2Embed",
            movieUrl = { id -> "https://www.2embed.online/embed/movie/$id" },
            tvUrl = { id, season, episode -> "https://www.2embed.online/embed/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "vidlink",
            label = "VidLink",
            movieUrl = { id -> "https://vidlink.pro/movie/$id" },
            tvUrl = { id, season, episode -> "https://vidlink.pro/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "vidsrc_me",
            label = "Embed.su",
            movieUrl = { id -> "https://vidsrc.ir/embed/movie/$id" },
            tvUrl = { id, season, episode -> "https://vidsrc.ir/embed/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "megaplay",
            label = "MegaPlay",
            movieUrl = { _ -> "https://megaplay.buzz" },
            tvUrl = { _, _, _ -> "https://megaplay.buzz" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "2embed_anime",
            label = "2Embed (Anime)",
            movieUrl = { id -> "https://www.2embed.online/embed/movie/$id" },
            tvUrl = { id, season, episode -> "https://www.2embed.online/embed/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "vidlink_anime",
            label = "VidLink (Anime)",
            movieUrl = { id -> "https://vidlink.pro/movie/$id" },
            tvUrl = { id, season, episode -> "https://vidlink.pro/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "videasy_anime",
            label = "Videasy (Anime)",
            movieUrl = { id -> "https://player.videasy.ws/embed/movie/$id" },
            tvUrl = { id, season, episode -> "https://player.videasy.ws/embed/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "vidsrc_anime",
            label = "VidSrc (Anime)",
            movieUrl = { id -> "https://vidsrc.sh/embed/movie/$id" },
            tvUrl = { id, season, episode -> "https://vidsrc.sh/embed/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "mapple",
            label = "Mapple",
            movieUrl = { id -> "https://mapple.uk/watch/movie/$id" },
            tvUrl = { id, season, episode -> "https://mapple.uk/watch/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "airflix",
            label = "Airflix",
            movieUrl = { id -> "https://airflix1.com/embed/movie/$id" },
            tvUrl = { id, season, episode -> "https://airflix1.com/embed/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "bingr",
            label = "Bingr",
            movieUrl = { id -> "https://bingr.one/watch/movie/$id" },
            tvUrl = { id, season, episode -> "https://bingr.one/watch/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "nxsha",
            label = "Nxsha",
            movieUrl = { id -> "https://web.nxsha.app/embed/movie/$id?server=AwsPly-%5BMulti-Lang%5D" },
            tvUrl = { id, season, episode -> "https://web.nxsha.app/embed/tv/$id/$season/$episode?server=AwsPly-%5BMulti-Lang%5D" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "zxcstream",
            label = "ZxcStream",
            movieUrl = { id -> "https://v1.zxcstream.xyz/player/movie/$id" },
            tvUrl = { id, season, episode -> "https://v1.zxcstream.xyz/player/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "vidlove",
            label = "VidLove",
            movieUrl = { id -> "https://player.vidlove.cc/embed/movie/$id" },
            tvUrl = { id, season, episode -> "https://player.vidlove.cc/embed/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "fast_server",
            label = "Fast Server",
            movieUrl = { id -> "https://stream-site.example/movie/$id" },
            tvUrl = { id, season, episode -> "https://stream-site.example/tv/$id/$season/$episode" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "backup_servers",
            label = "Backup Servers",
            movieUrl = { _ -> "" },
            tvUrl = { _, _, _ -> "" }
        )
    )

    /**
     * Written from the fetch thread and read from others. The list is only ever replaced as a
     * whole, never changed in place, so a reader holding a reference keeps a consistent snapshot.
     */
    @Volatile
    var currentSources: List<PlaybackSource> = masterSources
        private set

    /**
     * Applies the cached body synchronously so callers see the last known order right after init.
     * It then starts a fetch whether or not a cache exists and however old it is.
     */
    private fun loadFromCacheOrSchedule() {
        val p = prefs ?: return
        val cachedJson = p.getString(KEY_ORDER_JSON, null)
        if (cachedJson != null) {
            applyOrderConfig(cachedJson)
        }
        // A new thread is started on every call, so calling init twice runs two fetches that can
        // each publish a list.
        thread {
            fetchAndCacheOrder()
        }
    }

    /**
     * Walks API_URLS on the background thread. A failure at one endpoint moves on to the next, and
     * if every endpoint fails, currentSources keeps whatever was applied last.
     */
    private fun fetchAndCacheOrder() {
        for (apiUrl in API_URLS) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(stubUrl(apiUrl))
                connection = url.openConnection() as HttpURLConnection
                // A stalled endpoint costs up to 10 seconds to connect, or 10 seconds per blocked
                // read, before the loop moves on.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "GET"
                // Any other status skips this endpoint without throwing; the finally block still
                // disconnects.
                if (connection.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val json = reader.use { it.readText() }
                    
                    // The raw body is cached before it is parsed. The loop breaks on any 200
                    // response, even if applyOrderConfig then rejects the body and leaves
                    // currentSources unchanged.
                    prefs?.edit()?.apply {
                        putString(KEY_ORDER_JSON, json)
                        putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                        // apply() returns at once and writes to disk in the background, so the
                        // next launch sees this body through the cache.
                        apply()
                    }
                    applyOrderConfig(json)
                    break
                }
            } catch (e: Exception) {
                // Covers malformed URLs, network errors and read failures for this endpoint only;
                // the loop continues with the next one.
                e.printStackTrace()
            } finally {
                // Runs on every path, including after break, so no connection stays open.
                connection?.disconnect()
            }
        }
    }

    /**
     * Expects an object with optional arrays "order" (ids), "disabled" (ids) and "servers" (source
     * definitions). Any parse error anywhere aborts the whole update, so a config is applied
     * completely or not at all.
     */
    private fun applyOrderConfig(jsonString: String) {
        try {
            val root = JSONObject(jsonString)
            // optJSONArray yields null for a missing or non-array key, and each null is treated as
            // an empty list below.
            val orderArray = root.optJSONArray("order")
            val disabledArray = root.optJSONArray("disabled")
            val serversArray = root.optJSONArray("servers")

            val orderedIds = mutableListOf<String>()
            val disabledIds = mutableSetOf<String>()

            if (orderArray != null) {
                for (i in 0 until orderArray.length()) {
                    orderedIds.add(orderArray.getString(i))
                }
            }

            if (disabledArray != null) {
                for (i in 0 until disabledArray.length()) {
                    disabledIds.add(disabledArray.getString(i))
                }
            }

            // Parse dynamic servers
            val dynamicMap = mutableMapOf<String, PlaybackSource>()
            if (serversArray != null) {
                for (i in 0 until serversArray.length()) {
                    // getJSONObject throws if an element is not an object, and that discards the
                    // entire config through the outer catch.
                    val sObj = serversArray.getJSONObject(i)
                    val id = sObj.optString("id")
                    // optString returns an empty string for a missing id, so entries without an id
                    // are skipped.
                    if (id.isBlank()) continue
                    val contentTypeStr = sObj.optString("content_type")
                    // Only the exact string "anime" selects ANIME; a missing value or any other
                    // spelling, such as "Anime", falls back to MOVIE_TV.
                    val contentType = if (contentTypeStr == "anime") PlaybackContentType.ANIME else PlaybackContentType.MOVIE_TV
                    // The label falls back to the id when the key is absent.
                    val label = sObj.optString("label", id)
                    // Missing templates become empty strings, so the generated URLs for that
                    // source are empty too.
                    val movieUrlTmpl = sObj.optString("movie_url", "")
                    val tvUrlTmpl = sObj.optString("tv_url", "")

                    val movieCandidatesArr = sObj.optJSONArray("movie_url_candidates")
                    val movieCandidates = mutableListOf<(String) -> String>()
                    if (movieCandidatesArr != null) {
                        for (j in 0 until movieCandidatesArr.length()) {
                            val cand = movieCandidatesArr.getString(j)
                            // Each lambda captures its own cand. For example, a template
                            // ".../embed/{id}" with id "550" yields ".../embed/550". Placeholders
                            // are replaced literally, and any unknown placeholder stays in the
                            // URL.
                            if (cand.isNotBlank()) movieCandidates.add { idVal -> cand.replace("{id}", idVal) }
                        }
                    }

                    val tvCandidatesArr = sObj.optJSONArray("tv_url_candidates")
                    val tvCandidates = mutableListOf<(String, Int, Int) -> String>()
                    if (tvCandidatesArr != null) {
                        for (j in 0 until tvCandidatesArr.length()) {
                            val cand = tvCandidatesArr.getString(j)
                            if (cand.isNotBlank()) {
                                // Example: ".../tv/{id}/{season}/{episode}" with ("1399", 2, 5)
                                // gives ".../tv/1399/2/5".
                                tvCandidates.add { idVal, s, e ->
                                    cand.replace("{id}", idVal)
                                        .replace("{season}", s.toString())
                                        .replace("{episode}", e.toString())
                                }
                            }
                        }
                    }

                    // When two entries share an id, the later entry in the array replaces the
                    // earlier one.
                    dynamicMap[id] = PlaybackSource(
                        contentType = contentType,
                        id = id,
                        label = label,
                        movieUrl = { idVal -> movieUrlTmpl.replace("{id}", idVal) },
                        movieUrlCandidates = movieCandidates,
                        tvUrl = { idVal, s, e ->
                            tvUrlTmpl.replace("{id}", idVal)
                                .replace("{season}", s.toString())
                                .replace("{episode}", e.toString())
                        },
                        tvUrlCandidates = tvCandidates
                    )
                }
            }

            // Merge built-in sources with dynamic servers; dynamic ones override by id
            val allSourcesMap = masterSources.associateBy { it.id }.toMutableMap()
            // The map keeps insertion order. A remote server with a built-in id keeps the
            // built-in's position, while a new id goes to the end, and that order decides how the
            // leftovers are appended below. Disabled ids are removed only after this merge, so
            // they can hide remote servers as well as built-ins.
            allSourcesMap.putAll(dynamicMap)

            // Filter out disabled servers
            allSourcesMap.keys.removeAll(disabledIds)

            // Ids that are unknown or were disabled find nothing and are skipped. Because remove
            // takes each source out of the map, an id repeated in "order" is placed only once.
            val sortedSources = mutableListOf<PlaybackSource>()
            for (id in orderedIds) {
                val source = allSourcesMap.remove(id)
                if (source != null) {
                    sortedSources.add(source)
                }
            }

            // Append servers not named in the order list
            sortedSources.addAll(allSourcesMap.values)

            // Example: order ["vidsrc","videasy"] with disabled ["2embed"] publishes VidSrc, then
            // Videasy, then the remaining built-ins in their original order minus 2Embed. If
            // everything was disabled, the previous list stays in place.
            if (sortedSources.isNotEmpty()) {
                currentSources = sortedSources
            }
        } catch (e: Exception) {
            // Covers malformed JSON and wrong element types; currentSources keeps its previous
            // value.
            e.printStackTrace()
        }
    }

    /**
     * Must run before currentSources can reflect any cached or fetched config; until then it holds
     * the built-in list. The application context is used so the preferences handle held by this
     * object does not keep a shorter-lived Context.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromCacheOrSchedule()
    }
}
