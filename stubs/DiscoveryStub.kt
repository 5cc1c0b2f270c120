// Stand-ins for the discovery side: the backend's upcoming.php, custom_content.php, set_reminder.php and
// my_reminders.php (reminders kept in memory per user), and Wikidata's SPARQL endpoint (awards by IMDb id),
// answered from titles.json and discovery.json; YouTube's watch pages and the streams they list (googlevideo).
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import java.time.LocalDate

object DiscoveryStub {
    const val VIDEO_HOST = "rr1---sn-stub.googlevideo.com"
    private val titles = StubServers.data("titles.json").getAsJsonArray("titles").map { it.asJsonObject }
    private val data = StubServers.data("discovery.json")
    private val reminders = mutableMapOf<Int, MutableMap<String, Map<String, Any?>>>()

    private fun JsonObject.str(key: String) = this[key]?.takeIf { !it.isJsonNull }?.asString
    private fun title(type: String, id: String) = titles.firstOrNull { it.str("media_type") == type && it.str("id") == id }
    private fun dateOf(t: JsonObject) = t.str("release_date") ?: t.str("first_air_date")

    /** Backend endpoints; [userId] is null without a valid session. */
    fun handle(endpoint: String, r: StubRequest, userId: Int?): StubReply = when (endpoint) {
        "upcoming.php" -> upcoming()
        "custom_content.php" -> json(200, mapOf("meta_override" to data.getAsJsonObject("custom_content")["${r.params["media_type"]}:${r.params["tmdb_id"]}"]))
        "set_reminder.php" -> userId?.let { setReminder(r, it) } ?: json(401, mapOf("error" to "Unauthorized"))
        "my_reminders.php" -> userId?.let { json(200, mapOf("results" to reminders[it].orEmpty().values.toList())) } ?: json(401, mapOf("error" to "Unauthorized"))
        else -> json(404, mapOf("error" to "Unknown endpoint $endpoint"))
    }

    // The titles still to come, with full image URLs as the backend's proxy gives them.
    private fun upcoming(): StubReply {
        val today = LocalDate.now().toString()
        val items = titles.filter { (dateOf(it) ?: "") > today }.sortedBy { dateOf(it) }.map { t ->
            mapOf("id" to t["id"].asLong, "media_type" to t.str("media_type"), "title" to t.str("title"), "name" to t.str("name"),
                "overview" to t.str("overview"), "release_date" to t.str("release_date"), "first_air_date" to t.str("first_air_date"),
                "poster_path" to "https://image.tmdb.org/t/p/w500/${t["id"].asLong}-poster.jpg",
                "backdrop_path" to "https://image.tmdb.org/t/p/w780/${t["id"].asLong}-backdrop.jpg")
        }
        return json(200, mapOf("results" to items))
    }

    private fun setReminder(r: StubRequest, userId: Int): StubReply {
        if (r.method != "POST") return json(405, mapOf("ok" to false, "error" to "POST only"))
        val id = r.params["media_id"].orEmpty()
        val type = r.params["media_type"].orEmpty()
        val t = title(type, id) ?: return json(404, mapOf("ok" to false, "error" to "Unknown title"))
        val mine = reminders.getOrPut(userId) { linkedMapOf() }
        when (r.params["action"]) {
            "set" -> {
                val date = r.params["release_date"]?.ifBlank { null } ?: dateOf(t)
                mine["$type:$id"] = mapOf("tmdb_id" to id.toInt(), "media_type" to type, "release_date" to date,
                    "title" to (t.str("title") ?: t.str("name")), "poster_path" to "/$id-poster.jpg", "overview" to t.str("overview"),
                    "is_released" to ((date ?: "") <= LocalDate.now().toString()))
            }
            "unset" -> mine.remove("$type:$id")
            else -> return json(400, mapOf("ok" to false, "error" to "action must be set or unset"))
        }
        return json(200, mapOf("ok" to true, "reminded" to ("$type:$id" in mine)))
    }

    /** query.wikidata.org/sparql: the awards of the work whose IMDb id (P345) the query names. */
    fun wikidata(r: StubRequest): StubReply {
        if (r.path.trimEnd('/') != "sparql") return json(404, mapOf("error" to "no such path"))
        val query = r.params["query"].orEmpty()
        // The real query service runs the whole SPARQL query, but this stub only takes the first
        // wdt:P345 string literal as an IMDb id and ignores every other pattern, filter and
        // projection in it.
        val imdbId = Regex("wdt:P345 \"([^\"]+)\"").find(query)?.groupValues?.get(1)
        val work = imdbId?.let { id -> titles.firstOrNull { it.str("imdb_id") == id } }
        val rows = data.getAsJsonObject("awards").getAsJsonArray(imdbId ?: "")?.map { it.asJsonObject }.orEmpty().map { a ->
            mapOf("awardLabel" to literal(a.str("award")), "year" to literal(a.str("year")), "status" to literal(a.str("status")),
                "workLabel" to literal(work?.let { it.str("title") ?: it.str("name") }))
        }
        // The head always lists these four variables, whatever the query selects. On the real
        // endpoint, "vars" follows the query's projection.
        return StubReply(200, stubGson.toJson(mapOf("head" to mapOf("vars" to listOf("awardLabel", "workLabel", "year", "status")),
            "results" to mapOf("bindings" to rows))), "application/sparql-results+json")
    }

    private fun literal(value: String?) = value?.let { mapOf("type" to "literal", "value" to it) }

    /** The video ids whose watch page was asked for, in order. */
    val watchPagesServed = mutableListOf<String>()

    /** The video ids whose stream was asked for, in order. */
    val streamsServed = mutableListOf<String>()

    /**
     * www.youtube.com/watch?v=lk<id>: a watch page whose ytInitialPlayerResponse lists muxed and adaptive
     * formats (one throttled with an "n" parameter, one ciphered without a url); unknown ids are unplayable.
     */
    fun youtube(r: StubRequest): StubReply {
        if (r.path.trimEnd('/') != "watch") return StubReply(404, "<html>404</html>", "text/html")
        val v = r.params["v"].orEmpty()
        synchronized(watchPagesServed) { watchPagesServed += v }
        val known = titles.any { "lk${it["id"].asLong}" == v }
        val base = "https://$VIDEO_HOST/videoplayback?id=$v"
        fun format(itag: Int, mime: String, height: Int?, bitrate: Int, extra: String = "") =
            mapOf("itag" to itag, "url" to "$base&itag=$itag$extra", "mimeType" to mime, "height" to height, "bitrate" to bitrate)
        // Every known id gets the same fixed title, "Official Trailer", and the same fixed list of
        // formats. YouTube lists each video's own title and formats.
        val player = if (!known) mapOf("playabilityStatus" to mapOf("status" to "ERROR", "reason" to "Video unavailable")) else mapOf(
            "playabilityStatus" to mapOf("status" to "OK"),
            "videoDetails" to mapOf("videoId" to v, "title" to "Official Trailer"),
            "streamingData" to mapOf(
                "formats" to listOf(
                    format(18, "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", 360, 500_000),
                    format(22, "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"", 720, 1_500_000, "&n=throttle"),
                    mapOf("itag" to 43, "mimeType" to "video/webm; codecs=\"vp8.0, vorbis\"", "height" to 720, "signatureCipher" to "s=xyz&url=$base")
                ),
                "adaptiveFormats" to listOf(
                    format(137, "video/mp4; codecs=\"avc1.640028\"", 1080, 4_000_000),
                    format(248, "video/webm; codecs=\"vp9\"", 1080, 3_000_000),
                    format(140, "audio/mp4; codecs=\"mp4a.40.2\"", null, 128_000),
                    format(251, "audio/webm; codecs=\"opus\"", null, 160_000)
                )
            )
        )
        val html = "<!DOCTYPE html><html><head><title>Trailer - YouTube</title></head><body><script>var ytInitialPlayerResponse = " +
            stubGson.toJson(player) + ";var meta = {};</script></body></html>"
        return StubReply(200, html, "text/html; charset=utf-8")
    }

    /** $VIDEO_HOST/videoplayback?id=&itag=: a few bytes standing in for the stream a watch page lists. */
    fun video(r: StubRequest): StubReply =
        if (r.path.substringBefore("?") != "videoplayback" || r.params["itag"] == null) StubReply(404, "", "text/plain")
        else StubReply(200, "stub video ${r.params["id"]} itag ${r.params["itag"]}", "video/mp4").also { synchronized(streamsServed) { streamsServed += r.params["id"].orEmpty() } }
}
