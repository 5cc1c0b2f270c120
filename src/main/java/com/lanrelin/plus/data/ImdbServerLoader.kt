/*
 * Keeps the list of playback sources the app offers for IMDb titles, starting from a built-in list
 * and replacing it with one read from a backend. init stores the shared preferences, applies any
 * JSON cached there, then starts a background thread that tries each endpoint in order until one
 * answers 200, applies that body and caches it with a timestamp. applyOrderFromJson turns each
 * JSON entry into a PlaybackSource whose URL lambdas fill the formatted IMDb key, season and
 * episode into the entry's templates. currentSources is the one shared piece of state, written by
 * the calling thread and the network thread and read by the rest of the app.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so the preferences, the source list and the fetch state are shared by the whole
 * process.
 */
object ImdbServerLoader {
    private const val TAG = "ImdbServerLoader"
    private const val PREFS_NAME = "imdb_playback_servers_cache"
    private const val KEY_LAST_UPDATE = "imdb_last_update_timestamp"
    private const val KEY_ORDER_JSON = "imdb_order_json"
    /**
     * 5 * 60 * 1000 = 300000 ms; a fetch is skipped while the stored update is younger than this
     * and a loaded list is already in place.
     */
    private const val CACHE_DURATION_MS = 5 * 60 * 1000L // 5 dk cache duration

    /**
     * Null until init runs; every use goes through ?., so calls made before init read no cache and
     * write none.
     */
    private var prefs: SharedPreferences? = null

    // Backend endpoints serving the IMDb server list, tried in order
    private val API_URLS = listOf(
        "https://www.streamhub.example/s/imdbstreamingservers.php",
        "https://www.relayhub.example/s/imdbstreamingservers.php",
        "https://www.portalhub.example/s/imdbstreamingservers.php"
    )

    // Fallback master list of playback sources, used until a server list is loaded
    private val masterSources = listOf(
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "server0_clean",
            label = "Server 0 (Clean HD)",
            movieUrl = { id -> "https://streamhub.example/movie/$id" },
            tvUrl = { id, s, e -> "https://streamhub.example/tv/$id/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "vidsrc",
            label = "VidSrc",
            movieUrl = { id -> "https://vidsrc.sh/embed/movie/${formatImdbStrictKey(id)}" },
            movieUrlCandidates = listOf(
                { id -> "https://vidsrc.sh/embed/movie/${formatImdbStrictKey(id)}" },
                { id -> "https://www.vidsrc.sh/embed/movie/${formatImdbStrictKey(id)}" }
            ),
            tvUrl = { id, s, e ->
                "https://vidsrc.sh/embed/tv/${formatImdbStrictKey(id)}/$s/$e"
            },
            tvUrlCandidates = listOf(
                { id, s, e -> "https://vidsrc.sh/embed/tv/${formatImdbStrictKey(id)}/$s/$e" },
                { id, s, e -> "https://www.vidsrc.sh/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
            )
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "2embed",
            label = "2Embed",
            movieUrl = { id -> "https://2embed.stream/embed/movie/${formatImdbStrictKey(id)}" },
            movieUrlCandidates = listOf(
                { id -> "https://2embed.stream/embed/movie/${formatImdbStrictKey(id)}" },
                { id -> "https://2embed.stream/embed/movie/${formatImdbStrictKey(id)}?autoplay=true" }
            ),
            tvUrl = { id, s, e ->
                "https://2embed.stream/embed/tv/${formatImdbStrictKey(id)}/$s/$e?autoplay=true"
            },
            tvUrlCandidates = listOf(
                { id, s, e -> "https://2embed.stream/embed/tv/${formatImdbStrictKey(id)}/$s/$e?autoplay=true" },
                { id, s, e -> "https://2embed.stream/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
            )
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "vidlink",
            label = "VidLink",
            movieUrl = { id -> "https://vidlink.pro/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://vidlink.pro/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "videasy",
            label = "Videasy",
            movieUrl = { id -> "https://player.videasy.ws/embed/movie/${formatImdbStrictKey(id)}" },
            movieUrlCandidates = listOf(
                { id -> "https://player.videasy.ws/embed/movie/${formatImdbStrictKey(id)}" },
                { id -> "https://www.videasy.ws/embed/movie/${formatImdbStrictKey(id)}" }
            ),
            tvUrl = { id, s, e ->
                "https://player.videasy.ws/embed/tv/${formatImdbStrictKey(id)}/$s/$e"
            },
            tvUrlCandidates = listOf(
                { id, s, e -> "https://player.videasy.ws/embed/tv/${formatImdbStrictKey(id)}/$s/$e" },
                { id, s, e -> "https://www.videasy.ws/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
            )
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "multiembed",
            label = "MultiEmbed",
            movieUrl = { id -> "https://multiembed.mov/?video_id=${formatImdbStrictKey(id)}&imdb=1" },
            tvUrl = { id, s, e -> "https://multiembed.mov/?video_id=${formatImdbStrictKey(id)}&imdb=1&s=$s&e=$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "vidsrc_me",
            label = "Embed.su",
            movieUrl = { id -> "https://vidsrc.ir/embed/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://vidsrc.ir/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "mapple",
            label = "Mapple",
            movieUrl = { id -> "https://mapple.uk/watch/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://mapple.uk/watch/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "airflix",
            label = "Airflix",
            movieUrl = { id -> "https://airflix1.com/embed/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://airflix1.com/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "bingr",
            label = "Bingr",
            movieUrl = { id -> "https://bingr.one/watch/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://bingr.one/watch/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "nxsha",
            label = "Nxsha",
            movieUrl = { id -> "https://web.nxsha.app/embed/movie/${formatImdbStrictKey(id)}?server=AwsPly-%5BMulti-Lang%5D" },
            tvUrl = { id, s, e -> "https://web.nxsha.app/embed/tv/${formatImdbStrictKey(id)}/$s/$e?server=AwsPly-%5BMulti-Lang%5D" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "zxcstream",
            label = "ZxcStream",
            movieUrl = { id -> "https://v1.zxcstream.xyz/player/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://v1.zxcstream.xyz/player/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "vidlove",
            label = "VidLove",
            movieUrl = { id -> "https://player.vidlove.cc/embed/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://player.vidlove.cc/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "megaplay",
            label = "MegaPlay",
            movieUrl = { id -> "https://megaplay.buzz/stream/s-2/${formatImdbStrictKey(id)}/sub" },
            tvUrl = { id, _, e -> "https://megaplay.buzz/stream/s-2/${formatImdbStrictKey(id)}/$e/sub" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "videasy_anime",
            label = "Videasy (Anime)",
            movieUrl = { id -> "https://player.videasy.ws/embed/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://player.videasy.ws/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "vidsrc_anime",
            label = "VidSrc (Anime)",
            movieUrl = { id -> "https://vidsrc.sh/embed/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://vidsrc.sh/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "vidlink_anime",
            label = "VidLink (Anime)",
            movieUrl = { id -> "https://vidlink.pro/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://vidlink.pro/tv/${formatImdbStrictKey(id)}/$s/$e" }
        ),
        PlaybackSource(
            contentType = PlaybackContentType.ANIME,
            id = "2embed_anime",
            label = "2Embed (Anime)",
            movieUrl = { id -> "https://2embed.stream/embed/movie/${formatImdbStrictKey(id)}" },
            tvUrl = { id, s, e -> "https://2embed.stream/embed/tv/${formatImdbStrictKey(id)}/$s/$e" }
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
     * Strips every non-digit and prefixes tt, so "tt0111161" and "0111161" both give "tt0111161";
     * only when no digit is left does it keep the raw id, adding tt unless it already starts with
     * it, e.g. "abc" gives "ttabc".
     */
    private fun formatImdbKey(id: String): String {
        val digits = id.replace(Regex("[^0-9]"), "")
        if (digits.isNotBlank()) return "tt$digits"
        return if (id.startsWith("tt")) id else "tt$id"
    }

    /**
     * Same result as formatImdbKey written as one expression; every URL lambda in this object
     * passes the caller's id through it, so a numeric or tt-prefixed id reaches the URL as tt plus
     * its digits.
     */
    private fun formatImdbStrictKey(id: String): String {
        val digits = id.replace(Regex("[^0-9]"), "")
        return if (digits.isNotBlank()) "tt$digits" else if (id.startsWith("tt")) id else "tt$id"
    }

    /**
     * Volatile because the network thread replaces the list while other threads read it; the list
     * is swapped as a whole and never edited in place, so a reader sees either the old list or the
     * new one.
     */
    @Volatile
    var currentSources: List<PlaybackSource> = masterSources
        private set

    /**
     * Keeps the application context so no Activity is held. The cache is applied before the fetch
     * so that the freshness check in fetchFromNetwork can see whether a cached list is already
     * active.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromCache()
        fetchFromNetwork()
    }

    /**
     * Applies the last stored JSON, if any, synchronously on the calling thread; a corrupt entry
     * leaves the built-in list in place.
     */
    private fun loadFromCache() {
        try {
            val json = prefs?.getString(KEY_ORDER_JSON, null)
            if (json != null) {
                applyOrderFromJson(json)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetchFromNetwork() {
        // A missing timestamp or null prefs reads as 0, so the age is very large and a fetch
        // always starts.
        val lastUpdate = prefs?.getLong(KEY_LAST_UPDATE, 0L) ?: 0L
        val now = System.currentTimeMillis()

        // Both conditions are needed: a young timestamp alone is not enough if the cached body
        // produced no sources and the built-in list is still current. Example: an update stored
        // 120000 ms ago with a loaded list gives 120000 < 300000, so no request is made.
        if (now - lastUpdate < CACHE_DURATION_MS && currentSources != masterSources) {
            return // Cache valid, skip loading
        }

        // The request runs off the calling thread and init returns at once; results arrive later
        // only through currentSources.
        Thread {
            // Endpoints are tried in list order and the loop stops at the first that returns 200,
            // so later ones are contacted only after earlier ones fail.
            for (apiUrl in API_URLS) {
                try {
                    // The request goes to the address stubUrl returns for this endpoint.
                    val url = URL(stubUrl(apiUrl))
                    val connection = url.openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "GET"
                        // Connect and read waits are each bounded to 5000 ms, so an unreachable
                        // endpoint does not stall the move to the next one indefinitely.
                        connection.connectTimeout = 5000
                        connection.readTimeout = 5000
                        // Any other status falls through to the finally block and the loop moves
                        // on to the next endpoint.
                        if (connection.responseCode == 200) {
                            // readLine drops line breaks, so the body is joined without them; JSON
                            // parsing does not depend on them.
                            val reader = BufferedReader(InputStreamReader(connection.inputStream))
                            val response = StringBuilder()
                            reader.use {
                                var line: String?
                                while (reader.readLine().also { line = it } != null) {
                                    response.append(line)
                                }
                            }

                            val jsonString = response.toString()
                            // The body is applied before caching, and the same string is stored so
                            // the next start can rebuild the list without the network. The stored
                            // timestamp is the time taken before the thread started.
                            applyOrderFromJson(jsonString)

                            // Save to cache
                            prefs?.edit()
                                ?.putLong(KEY_LAST_UPDATE, now)
                                ?.putString(KEY_ORDER_JSON, jsonString)
                                ?.apply()

                            // Stops after the first endpoint that answered 200.
                            break
                        }
                    } finally {
                        // Runs for non-200 replies and for exceptions alike, releasing the
                        // connection before the next endpoint is tried.
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    // A failure only logs a warning and the loop continues; if every endpoint
                    // fails, currentSources stays as it was.
                    Log.w(TAG, "Failed fetching IMDb servers from $apiUrl: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * Accepts either a bare JSON array or an object holding one, and replaces currentSources only
     * when at least one entry yields a source; otherwise the current list stays.
     */
    private fun applyOrderFromJson(jsonString: String) {
        try {
            val array: JSONArray? = try {
                // Whitespace is trimmed only for this check; the untrimmed string goes to the
                // parser.
                if (jsonString.trim().startsWith("[")) {
                    JSONArray(jsonString)
                } else {
                    val root = JSONObject(jsonString)
                    // Keys are tried in this order and the first present array wins, e.g. an
                    // object with both "sources" and "data" uses "sources"; no matching key gives
                    // null.
                    root.optJSONArray("servers")
                        ?: root.optJSONArray("sources")
                        ?: root.optJSONArray("links")
                        ?: root.optJSONArray("data")
                }
            } catch (e: Exception) {
                // Malformed JSON becomes null, which produces no sources and so leaves the list
                // unchanged.
                null
            }

            val nextSources = mutableListOf<PlaybackSource>()
            if (array != null && array.length() > 0) {
                for (i in 0 until array.length()) {
                    // Elements that are not objects are skipped, but i still counts them, so
                    // fallback ids follow the array position.
                    val sObj = array.optJSONObject(i) ?: continue
                    // When "id" is blank, "name" is used; the server_i fallback applies only when
                    // "name" is absent, e.g. the third element with neither key gets "server_2".
                    val id = sObj.optString("id").ifBlank { sObj.optString("name", "server_$i") }
                    // Label falls back to name and then to the id chosen above.
                    val label = sObj.optString("label").ifBlank { sObj.optString("name").ifBlank { id } }
                    // The first non-blank of these keys becomes the movie template; if all are
                    // blank the template is empty and the movie lambda returns "".
                    val movieUrlTemplate = sObj.optString("movie_url").ifBlank { sObj.optString("embed_url").ifBlank { sObj.optString("url").ifBlank { sObj.optString("link").ifBlank { sObj.optString("src") } } } }
                    // Same chain but starting at tv_url, so an entry with only embed_url uses that
                    // template for both movies and episodes.
                    val tvUrlTemplate = sObj.optString("tv_url").ifBlank { sObj.optString("embed_url").ifBlank { sObj.optString("url").ifBlank { sObj.optString("link").ifBlank { sObj.optString("src") } } } }

                    // Optional alternative templates; blank strings in the array are dropped, and
                    // a missing array leaves the list empty.
                    val movieCandidates = mutableListOf<String>()
                    val movieCandsArray = sObj.optJSONArray("movie_url_candidates")
                    if (movieCandsArray != null) {
                        for (j in 0 until movieCandsArray.length()) {
                            val c = movieCandsArray.optString(j)
                            if (c.isNotBlank()) movieCandidates.add(c)
                        }
                    }

                    val tvCandidates = mutableListOf<String>()
                    val tvCandsArray = sObj.optJSONArray("tv_url_candidates")
                    if (tvCandsArray != null) {
                        for (j in 0 until tvCandsArray.length()) {
                            val c = tvCandsArray.optString(j)
                            if (c.isNotBlank()) tvCandidates.add(c)
                        }
                    }

                    // Fills the IMDb key into the template, or appends it when the template has no placeholder
                    fun buildMovieUrl(tmpl: String, targetId: String): String {
                        val cleanKey = formatImdbStrictKey(targetId)
                        if (tmpl.isBlank()) return ""
                        var res = tmpl.replace("{imdb_id}", cleanKey)
                            .replace("{imdb}", cleanKey)
                            .replace("{id}", cleanKey)
                        if (!res.contains(cleanKey) && !res.contains("{")) {
                            res = if (res.endsWith("/")) "$res$cleanKey" else "$res/$cleanKey"
                        }
                        return res
                    }

                    fun buildTvUrl(tmpl: String, targetId: String, s: Int, e: Int): String {
                        val cleanKey = formatImdbStrictKey(targetId)
                        if (tmpl.isBlank()) return ""
                        var res = tmpl.replace("{imdb_id}", cleanKey)
                            .replace("{imdb}", cleanKey)
                            .replace("{id}", cleanKey)
                            .replace("{season}", s.toString())
                            .replace("{episode}", e.toString())
                        if (!res.contains(cleanKey) && !res.contains("{")) {
                            res = if (res.endsWith("/")) "$res$cleanKey/$s/$e" else "$res/$cleanKey/$s/$e"
                        }
                        return res
                    }

                    // Every source built from JSON is typed MOVIE_TV; the lambdas capture the
                    // templates, so URLs are built on each call from the caller's id, season and
                    // episode.
                    val playbackSource = PlaybackSource(
                        contentType = PlaybackContentType.MOVIE_TV,
                        id = id,
                        label = label,
                        movieUrl = { targetId -> buildMovieUrl(movieUrlTemplate, targetId) },
                        movieUrlCandidates = movieCandidates.map { c -> { targetId: String -> buildMovieUrl(c, targetId) } },
                        tvUrl = { targetId, s, e -> buildTvUrl(tvUrlTemplate, targetId, s, e) },
                        tvUrlCandidates = tvCandidates.map { c -> { targetId: String, s: Int, e: Int -> buildTvUrl(c, targetId, s, e) } }
                    )
                    nextSources.add(playbackSource)
                }
            }

            // An empty result keeps the previous sources rather than leaving the app with none.
            if (nextSources.isNotEmpty()) {
                currentSources = nextSources
            }
        } catch (e: Exception) {
            // Any other failure while building is printed and leaves currentSources untouched.
            e.printStackTrace()
        }
    }
}
