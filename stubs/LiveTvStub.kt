// Stand-in for Live TV: iptv-org's catalogue (iptv-org.github.io/api/*.json), the backend's tv_* endpoints
// (BackendStub delegates them here with the signed-in user, or null; tv_data_proxy.php serves the backend's streams
// with the catalogue's, as a proxy does) and the stream host the player loads.
// Seeded from livetv.json; favorites, history, ratings, comments and likes are kept in memory per user.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object LiveTvStub {
    /**
     * Only channels.json, categories.json and streams.json are served for this host. iptv-org's
     * API also publishes other files, such as countries.json and languages.json, and those give
     * 404 here.
     */
    const val IPTV_HOST = "iptv-org.github.io"
    const val STREAM_HOST = "live.stream.example"
    val BACKEND_ENDPOINTS = setOf(
        "tv_data_proxy.php", "tv_top_rated.php", "tv_favorites.php", "tv_recently_watched.php", "tv_epg_proxy.php",
        "tv_channel_ratings.php", "tv_channel_comments.php", "tv_channel_likes.php",
    )
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private val seed = StubServers.data("livetv.json")
    private val names = StubServers.data("backend.json").getAsJsonArray("users").associate { u ->
        u.asJsonObject["id"].asInt to u.asJsonObject["username"].asString
    }
    private val channelIds = seed.getAsJsonArray("channels").map { it.asJsonObject["id"].asString }.toSet()
    private val favorites = mutableMapOf<Int, LinkedHashSet<String>>()
    private val history = mutableMapOf<Int, MutableList<String>>()
    private val ratings = mutableMapOf<Pair<String, Int>, Int>()
    private val comments = mutableListOf<MutableMap<String, Any?>>()
    private val likes = mutableSetOf<Pair<Int, Int>>()
    private var nextCommentId = 1

    init {
        seed.getAsJsonArray("ratings").forEach { r ->
            val o = r.asJsonObject
            ratings[o["channel_id"].asString to o["user_id"].asInt] = o["rating"].asInt
        }
        seed.getAsJsonArray("comments").forEach { c ->
            val o = c.asJsonObject
            addComment(o["channel_id"].asString, o["user_id"].asInt, o["text"].asString, null, null, null)
        }
    }

    private fun now() = LocalDateTime.now().format(TIME)

    /** iptv-org's static catalogue files. */
    @Synchronized
    fun iptv(r: StubRequest): StubReply = when (r.path.removePrefix("api/")) {
        "channels.json" -> json(200, seed["channels"])
        "categories.json" -> json(200, seed["categories"])
        "streams.json" -> json(200, seed["iptv_streams"])
        else -> json(404, mapOf("error" to "no such file ${r.path}"))
    }

    /** The stream host: a short live HLS playlist per channel that has a stream, and its audio segments. */
    fun stream(r: StubRequest): StubReply {
        val channel = r.path.substringBefore("/")
        if (channel !in channelIds) return StubReply(404, "", "text/plain")
        if (r.path.endsWith(".aac")) {
            segmentsServed.add(r.path)
            return StubReply(200, "", "audio/aac", silentSegment)
        }
        val seq = System.currentTimeMillis() / 6000
        val body = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$seq\n")
            // Relative, so the segments come from wherever the playlist was loaded.
            for (i in 0 until 3) append("#EXTINF:6.0,\nseg${seq + i}.aac\n")
        }
        return StubReply(200, body, "application/vnd.apple.mpegurl")
    }

    /** Paths of the segments the player fetched. */
    val segmentsServed: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    // Six seconds of silence as ADTS frames (AAC LC, 44.1 kHz, mono): a 7-byte header and a silent frame each.
    private val silentSegment: ByteArray = run {
        val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x40, 0x01, 0x7F, 0xFC.toByte(), 0x01, 0x40, 0x20, 0x07)
        ByteArray(frame.size * 258) { frame[it % frame.size] }
    }

    /** The backend's tv_* endpoints; [user] is the signed-in user's record, null for a guest. */
    @Synchronized
    fun handle(r: StubRequest, endpoint: String, user: JsonObject?): StubReply {
        val userId = user?.get("id")?.asInt
        val channelId = r.params["channel_id"].orEmpty()
        val unauthorized = json(401, mapOf("error" to "Unauthorized"))
        return when (endpoint) {
            "tv_data_proxy.php" -> when (r.params["type"]) {
                "streams" -> json(200, mapOf("data" to proxyStreams().filter { it.asJsonObject["channel"].asString == channelId }))
                "online_channels" -> json(200, mapOf("online_channels" to proxyStreams().map { it.asJsonObject["channel"].asString }.distinct()))
                else -> json(400, mapOf("error" to "Unknown type"))
            }
            "tv_top_rated.php" -> json(200, ratings.entries.groupBy({ it.key.first }, { it.value })
                .map { (id, list) -> mapOf("channel_id" to id, "avg_rating" to list.average()) }
                .sortedByDescending { it["avg_rating"] as Double }.take(r.params["limit"]?.toIntOrNull() ?: 20))
            "tv_epg_proxy.php" -> json(200, guide(channelId))
            "tv_channel_ratings.php" -> when (r.method) {
                "GET" -> ratings.filterKeys { it.first == channelId }.values.let { list ->
                    json(200, mapOf("avg_rating" to (if (list.isEmpty()) 0.0 else list.average()), "total_ratings" to list.size))
                }
                "POST" -> {
                    val rating = r.params["rating"]?.toDoubleOrNull()?.toInt()
                    when {
                        userId == null -> unauthorized
                        channelId !in channelIds || rating == null || rating !in 1..5 -> json(400, mapOf("error" to "channel_id and a rating of 1 to 5 are required"))
                        else -> { ratings[channelId to userId] = rating; json(200, mapOf("success" to true)) }
                    }
                }
                else -> json(405, mapOf("error" to "Method not allowed"))
            }
            "tv_favorites.php" -> if (userId == null) unauthorized else {
                val set = favorites.getOrPut(userId) { LinkedHashSet() }
                when (r.method) {
                    "GET" -> json(200, mapOf("favorite_ids" to set.toList()))
                    "POST" -> if (channelId !in channelIds) json(400, mapOf("error" to "Unknown channel")) else { set += channelId; json(200, mapOf("success" to true)) }
                    "DELETE" -> json(200, mapOf("success" to set.remove(channelId)))
                    else -> json(405, mapOf("error" to "Method not allowed"))
                }
            }
            "tv_recently_watched.php" -> if (userId == null) unauthorized else {
                val list = history.getOrPut(userId) { mutableListOf() }
                when (r.method) {
                    "GET" -> json(200, mapOf("recently_watched_ids" to list.toList()))
                    "POST" -> if (channelId !in channelIds) json(400, mapOf("error" to "Unknown channel")) else {
                        list.remove(channelId); list.add(0, channelId); json(200, mapOf("success" to true))
                    }
                    else -> json(405, mapOf("error" to "Method not allowed"))
                }
            }
            "tv_channel_comments.php" -> comments(r, channelId, user)
            "tv_channel_likes.php" -> {
                val id = r.params["comment_id"]?.toDoubleOrNull()?.toInt()
                when {
                    userId == null -> unauthorized
                    comments.none { it["id"] == id } -> json(404, mapOf("error" to "Comment not found"))
                    r.method == "POST" -> { likes += id!! to userId; json(200, mapOf("success" to true)) }
                    r.method == "DELETE" -> { likes -= id!! to userId; json(200, mapOf("success" to true)) }
                    else -> json(405, mapOf("error" to "Method not allowed"))
                }
            }
            else -> json(404, mapOf("error" to "Unknown endpoint $endpoint"))
        }
    }

    // What the proxy serves: the backend's own streams and iptv-org's catalogue streams that name a channel.
    private fun proxyStreams() = seed.getAsJsonArray("backend_streams") + seed.getAsJsonArray("iptv_streams").filter { it.asJsonObject["channel"]?.isJsonNull == false }

    // Today's programmes of a channel, one hour each from the start of the current hour.
    private fun guide(channelId: String): List<Map<String, String>> {
        val start = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0)
        return seed.getAsJsonObject("guide").getAsJsonArray(channelId)?.mapIndexed { i, title ->
            mapOf("title" to title.asString, "start" to start.plusHours(i.toLong()).format(TIME), "stop" to start.plusHours(i + 1L).format(TIME))
        } ?: emptyList()
    }

    // The poster's names come from the signed-in user's record; seeded comments name backend.json's users.
    private fun addComment(
        channelId: String, userId: Int, text: String, parentId: Int?, imageUrl: String?, type: String?,
        username: String? = names[userId], displayName: String? = username,
    ): Int {
        val id = nextCommentId++
        comments += mutableMapOf(
            "id" to id, "channel_id" to channelId, "user_id" to userId, "comment_text" to text, "created_at" to now(),
            "username" to username, "display_name" to displayName, "parent_id" to parentId,
            "image_url" to imageUrl, "attachment_type" to type,
        )
        return id
    }

    private fun comments(r: StubRequest, channelId: String, user: JsonObject?): StubReply {
        val userId = user?.get("id")?.asInt
        val id = r.params["comment_id"]?.toDoubleOrNull()?.toInt()
        val own = comments.firstOrNull { it["id"] == id }
        val text = r.params["comment_text"].orEmpty().trim()
        return when {
            r.method == "GET" -> {
                fun view(c: Map<String, Any?>): Map<String, Any?> = c + mapOf(
                    "like_count" to likes.count { it.first == c["id"] }, "liked_by_me" to ((c["id"] as Int) to userId in likes),
                )
                val all = comments.filter { it["channel_id"] == channelId }
                json(200, mapOf("comments" to all.filter { it["parent_id"] == null }.reversed().map { top ->
                    val replies = all.filter { it["parent_id"] == top["id"] }.map(::view)
                    view(top) + mapOf("replies" to replies, "reply_count" to replies.size)
                }))
            }
            userId == null -> json(401, mapOf("error" to "Unauthorized"))
            r.method == "POST" -> {
                val parent = r.params["parent_id"]?.toDoubleOrNull()?.toInt()
                val image = r.params["image_url"]?.ifBlank { null }
                when {
                    channelId !in channelIds -> json(400, mapOf("error" to "Unknown channel"))
                    text.isEmpty() && image == null -> json(400, mapOf("error" to "Empty comment"))
                    parent != null && comments.none { it["id"] == parent && it["channel_id"] == channelId } -> json(400, mapOf("error" to "Unknown parent"))
                    else -> json(200, mapOf("success" to true, "comment_id" to addComment(channelId, userId, text, parent, image, r.params["attachment_type"],
                        user!!["username"].asString, user["display_name"]?.asString)))
                }
            }
            own == null -> json(404, mapOf("error" to "Comment not found"))
            own["user_id"] != userId -> json(403, mapOf("error" to "Not your comment"))
            r.method == "PUT" -> if (text.isEmpty()) json(400, mapOf("error" to "Empty comment")) else {
                own["comment_text"] = text; json(200, mapOf("success" to true))
            }
            r.method == "DELETE" -> {
                comments.removeAll { it["id"] == id || it["parent_id"] == id }
                json(200, mapOf("success" to true))
            }
            else -> json(405, mapOf("error" to "Method not allowed"))
        }
    }
}
