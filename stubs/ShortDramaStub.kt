// Stand-in for the short-drama and clips services: the backend's short_drama_*.php endpoints (BackendStub
// hands them over with the signed-in user), the custom short dramas host, the clips host, and the media
// files the players load. State lives in memory; catalogues come from shortdramas.json.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ShortDramaStub {
    companion object {
        const val CUSTOM_HOST = "www.shortclips.example"
        const val CLIPS_HOST = "www.streaming-service.example"
        const val MEDIA_HOST = "media.shortclips.example"
        val HOSTS = listOf(CUSTOM_HOST, CLIPS_HOST, MEDIA_HOST)
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }

    /** Who is asking, as BackendStub knows them. */
    class Viewer(val id: Int, val username: String, val displayName: String?, val isAdmin: Boolean)

    private val seed = StubServers.data("shortdramas.json")
    private val reelshort = seed.getAsJsonObject("reelshort")
    private val dramabox = seed.getAsJsonArray("dramabox").map { it.asJsonObject }
    private val custom = seed.getAsJsonArray("custom").map { it.asJsonObject }
    private val clips = seed.getAsJsonArray("clips").map { it.asJsonObject }

    private val favorites = mutableListOf<MutableMap<String, Any?>>()
    private val comments = mutableListOf<MutableMap<String, Any?>>()
    private val likes = mutableSetOf<Pair<Int, Int>>() // user id, comment id
    private val ratings = mutableMapOf<Triple<Int, String, String>, Int>() // user, source, drama -> stars
    private val watched = mutableListOf<MutableMap<String, Any?>>()
    private val hidden = mutableSetOf<Int>()
    private var nextId = 1

    private fun now() = LocalDateTime.now().format(TIME)
    private fun media(path: String) = "https://$MEDIA_HOST/$path"
    private fun cover(id: String) = media("covers/$id.jpg")

    // ─── backend endpoints ───
    fun isBackendEndpoint(endpoint: String) = endpoint.startsWith("short_drama_") ||
        endpoint in setOf("hide_comment.php", "unhide_comment.php")

    // For SocialStub, which keeps every report (the moderation queue) and answers my activity.
    @Synchronized
    fun comment(id: Int?): Map<String, Any?>? = comments.firstOrNull { it["id"] == id }?.toMap()

    @Synchronized
    fun hide(id: Int) { hidden += id }

    /** The user's comments, newest first, in my activity's shape; the app tells them from title comments by their source. */
    @Synchronized
    fun myComments(userId: Int): List<Map<String, Any?>> = comments.filter { it["user_id"] == userId }.reversed().map { c ->
        val parent = comments.firstOrNull { it["id"] == c["parent_id"] }
        mapOf("id" to c["id"], "source" to c["source"], "media_id" to c["drama_id"], "media_type" to "short_drama", "comment_text" to c["comment_text"],
            "like_count" to c["like_count"], "reply_count" to comments.count { it["parent_id"] == c["id"] }, "parent_id" to c["parent_id"],
            "parent_author_username" to parent?.get("username"), "parent_author_display" to parent?.get("display_name"), "created_at" to c["created_at"])
    }

    @Synchronized
    fun handleBackend(endpoint: String, r: StubRequest, viewer: Viewer?): StubReply {
        if (endpoint == "short_drama_proxy.php") return proxy(r)
        viewer ?: return json(401, mapOf("error" to "Unauthorized"))
        return when (endpoint) {
            "short_drama_favorites.php" -> favorites(r, viewer)
            "short_drama_comments.php" -> comments(r, viewer)
            "short_drama_likes.php" -> like(r, viewer)
            "short_drama_ratings.php" -> rating(r, viewer)
            "short_drama_recently_watched.php" -> recentlyWatched(r, viewer)
            else -> { // hide_comment.php / unhide_comment.php
                if (!viewer.isAdmin) return json(403, mapOf("error" to "Admins only"))
                val id = r.params["comment_id"]?.toIntOrNull() ?: return json(400, mapOf("error" to "comment_id is required"))
                if (endpoint == "hide_comment.php") hidden += id else hidden -= id
                json(200, mapOf("success" to true, "hidden" to (id in hidden)))
            }
        }
    }

    private fun books(lang: String) = (reelshort.getAsJsonArray(lang) ?: reelshort.getAsJsonArray("en"))
        .flatMap { shelf -> shelf.asJsonObject.getAsJsonArray("books").map { it.asJsonObject } }

    private fun findBook(id: String) = reelshort.entrySet().asSequence()
        .flatMap { (lang, shelves) -> shelves.asJsonArray.asSequence().flatMap { s -> s.asJsonObject.getAsJsonArray("books").map { lang to it.asJsonObject } } }
        .firstOrNull { it.second["book_id"].asString == id }

    private fun bookItem(b: JsonObject, lang: String) = mapOf(
        "book_id" to b["book_id"].asString, "title" to b["title"].asString, "slug" to slug(b["title"].asString),
        "cover" to cover(b["book_id"].asString), "chapters" to b["chapters"].asInt, "language" to lang,
    )

    private fun slug(title: String) = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private fun video(source: String, id: String, episode: Int, count: Int): StubReply =
        if (episode !in 1..count) json(404, mapOf("error" to "No such episode"))
        else json(200, mapOf("video_url" to media("video/$source/$id/$episode.mp4"), "episode" to episode, "duration" to 60 + episode))

    private fun proxy(r: StubRequest): StubReply {
        val p = r.params
        val lang = p["lang"] ?: "en"
        return when (p["source"]) {
            "reelshort" -> when (p["action"]) {
                "home" -> json(200, (reelshort.getAsJsonArray(lang) ?: return json(200, emptyList<Any>())).map { shelf ->
                    val s = shelf.asJsonObject
                    mapOf("shelf_name" to s["shelf_name"].asString, "books" to s.getAsJsonArray("books").map { bookItem(it.asJsonObject, lang) })
                })
                "search" -> {
                    val q = p["q"].orEmpty().trim().lowercase()
                    json(200, books(lang).filter { q.isNotEmpty() && it["title"].asString.lowercase().contains(q) }.map { bookItem(it, lang) })
                }
                "detail", "episodes", "video" -> {
                    val (bookLang, b) = findBook(p["book_id"].orEmpty()) ?: return json(404, mapOf("error" to "Unknown book"))
                    val id = b["book_id"].asString
                    val count = b["chapters"].asInt
                    when (p["action"]) {
                        "detail" -> json(200, mapOf(
                            "book_id" to id, "book_title" to b["title"].asString, "book_pic" to cover(id), "book_desc" to b["desc"].asString,
                            "total" to count, "online_base" to (1..count).map { "$id-c$it" }, "language" to bookLang,
                        ))
                        // A book exists only in its own language: other languages get no episodes.
                        "episodes" -> json(200, if (bookLang != lang) emptyList() else (0 until count).map { mapOf("episode" to it, "chapter_id" to "$id-c${it + 1}") })
                        else -> {
                            val episode = p["episode"]?.toIntOrNull() ?: 0
                            if (p["chapter_id"] != "$id-c$episode") json(404, mapOf("error" to "Unknown chapter"))
                            else video("reelshort", id, episode, count)
                        }
                    }
                }
                else -> json(400, mapOf("error" to "Unknown action"))
            }
            "dramabox" -> {
                val book = dramabox.firstOrNull { it["bookId"].asString == (p["bookId"] ?: p["episodeId"]?.substringBefore("-e")) }
                when (p["action"]) {
                    "foryou" -> json(200, dramabox.map { it.deepCopy().apply { addProperty("coverWap", cover(it["bookId"].asString)) } })
                    "detail" -> book?.let { json(200, it.deepCopy().apply { addProperty("coverWap", cover(it["bookId"].asString)) }) } ?: json(404, mapOf("error" to "Unknown book"))
                    "allEpisode" -> book?.let { b ->
                        val id = b["bookId"].asString
                        json(200, (1..b["chapterCount"].asInt).map { mapOf("episodeId" to "$id-e$it", "episodeNumber" to it, "playUrl" to media("video/dramabox/$id/$it.mp4")) })
                    } ?: json(404, mapOf("error" to "Unknown book"))
                    "episode" -> book?.let { b -> video("dramabox", b["bookId"].asString, p["episodeId"].orEmpty().substringAfter("-e").toIntOrNull() ?: 0, b["chapterCount"].asInt) }
                        ?: json(404, mapOf("error" to "Unknown episode"))
                    else -> json(400, mapOf("error" to "Unknown action"))
                }
            }
            // The older form (ApiClient.getShortDrama): TMDB-shaped results, searchable, 10 a page.
            else -> {
                val q = p["query"].orEmpty().lowercase()
                val page = p["page"]?.toIntOrNull() ?: 1
                val all = books("en").filter { q.isEmpty() || it["title"].asString.lowercase().contains(q) }
                json(200, mapOf("page" to page, "results" to all.drop((page - 1) * 10).take(10).map {
                    mapOf("id" to it["book_id"].asString.filter(Char::isDigit).toLong(), "title" to it["title"].asString,
                        "overview" to it["desc"].asString, "poster_path" to cover(it["book_id"].asString), "media_type" to "short_drama")
                }))
            }
        }
    }

    private fun favorites(r: StubRequest, v: Viewer): StubReply {
        val source = r.params["source"].orEmpty()
        val drama = r.params["drama_id"].orEmpty()
        return when (r.method) {
            "GET" -> json(200, favorites.filter { it["user_id"] == v.id })
            "POST", "DELETE" -> {
                if (source.isBlank() || drama.isBlank()) return json(400, mapOf("error" to "source and drama_id are required"))
                favorites.removeIf { it["user_id"] == v.id && it["source"] == source && it["drama_id"] == drama }
                if (r.method == "POST") favorites += mutableMapOf("id" to nextId++, "user_id" to v.id, "source" to source, "drama_id" to drama, "created_at" to now())
                json(200, mapOf("success" to true, "is_favorite" to (r.method == "POST")))
            }
            else -> json(405, mapOf("error" to "Method not allowed"))
        }
    }

    private fun commentTree(parent: Int?, all: List<MutableMap<String, Any?>>): List<Map<String, Any?>> =
        all.filter { it["parent_id"] == parent }.map { it + ("replies" to commentTree(it["id"] as Int, all)) }

    private fun comments(r: StubRequest, v: Viewer): StubReply {
        val p = r.params
        val id = p["comment_id"]?.toIntOrNull()
        val own = comments.firstOrNull { it["id"] == id }
        return when (r.method) {
            "GET" -> {
                val mine = comments.filter { it["drama_id"] == p["drama_id"] && it["source"] == p["source"] && (v.isAdmin || it["id"] !in hidden) }
                json(200, mapOf(
                    "comments" to commentTree(null, mine).reversed(),
                    "liked_comment_ids" to likes.filter { it.first == v.id }.map { it.second },
                    "viewer_is_admin" to v.isAdmin,
                ))
            }
            "POST" -> {
                val text = p["comment_text"].orEmpty().trim()
                if (text.isEmpty() && p["image_url"].isNullOrBlank()) return json(400, mapOf("error" to "Comment is empty"))
                if (p["drama_id"].isNullOrBlank()) return json(400, mapOf("error" to "drama_id is required"))
                val c = mutableMapOf<String, Any?>(
                    "id" to nextId++, "drama_id" to p["drama_id"], "source" to (p["source"] ?: "dramabox"), "comment_text" to text,
                    "created_at" to now(), "like_count" to 0, "parent_id" to p["parent_id"]?.toIntOrNull(), "user_id" to v.id,
                    "username" to v.username, "display_name" to v.displayName, "avatar_url" to null,
                    "image_url" to p["image_url"]?.ifBlank { null }, "attachment_type" to p["attachment_type"]?.ifBlank { null }, "badges" to emptyList<Any>(),
                )
                comments += c
                json(200, mapOf("success" to true, "comment" to c))
            }
            "PUT", "DELETE" -> {
                own ?: return json(404, mapOf("error" to "No such comment"))
                if (own["user_id"] != v.id && !(r.method == "DELETE" && v.isAdmin)) return json(403, mapOf("error" to "Not your comment"))
                if (r.method == "PUT") {
                    val text = p["comment_text"].orEmpty().trim()
                    if (text.isEmpty()) return json(400, mapOf("error" to "Comment is empty"))
                    own["comment_text"] = text
                } else comments.removeIf { it["id"] == id || it["parent_id"] == id }
                json(200, mapOf("success" to true))
            }
            else -> json(405, mapOf("error" to "Method not allowed"))
        }
    }

    private fun like(r: StubRequest, v: Viewer): StubReply {
        val id = r.params["comment_id"]?.toIntOrNull()
        val c = comments.firstOrNull { it["id"] == id } ?: return json(404, mapOf("error" to "No such comment"))
        val changed = if (r.method == "DELETE") likes.remove(v.id to id!!) else likes.add(v.id to id!!)
        if (changed) c["like_count"] = (c["like_count"] as Int) + if (r.method == "DELETE") -1 else 1
        return json(200, mapOf("success" to true, "like_count" to c["like_count"]))
    }

    private fun rating(r: StubRequest, v: Viewer): StubReply {
        val source = r.params["source"].orEmpty()
        val drama = r.params["drama_id"].orEmpty()
        if (r.method == "POST") {
            val stars = r.params["rating"]?.toDoubleOrNull()?.toInt()
            if (stars == null || stars !in 1..5) return json(400, mapOf("error" to "rating must be 1 to 5"))
            ratings[Triple(v.id, source, drama)] = stars
        }
        val all = ratings.filterKeys { it.second == source && it.third == drama }.values
        return json(200, mapOf("avg_rating" to if (all.isEmpty()) 0.0 else all.average(), "total_ratings" to all.size))
    }

    private fun recentlyWatched(r: StubRequest, v: Viewer): StubReply = when (r.method) {
        "GET" -> json(200, watched.filter { it["user_id"] == v.id }.sortedByDescending { it["id"] as Int }.take(r.params["limit"]?.toIntOrNull() ?: 50))
        "POST" -> {
            val episode = r.params["episode_number"]?.toDoubleOrNull()?.toInt()
            if (r.params["drama_id"].isNullOrBlank() || episode == null) json(400, mapOf("error" to "drama_id and episode_number are required"))
            else {
                watched.removeIf { it["user_id"] == v.id && it["source"] == r.params["source"] && it["drama_id"] == r.params["drama_id"] }
                watched += mutableMapOf("id" to nextId++, "user_id" to v.id, "source" to r.params["source"], "drama_id" to r.params["drama_id"], "episode" to episode, "updated_at" to now())
                json(200, mapOf("success" to true))
            }
        }
        else -> json(405, mapOf("error" to "Method not allowed"))
    }

    // ─── own hosts ───
    fun handle(r: StubRequest): StubReply = when (r.host) {
        CUSTOM_HOST -> if (r.path == "clips/customshortdramas.php") json(200, custom.map { d ->
            val id = d["drama_id"].asString
            d.deepCopy().apply {
                addProperty("poster_url", cover(id))
                add("episodes", stubGson.toJsonTree((1..d["episode_count"].asInt).map {
                    mapOf("id" to it, "episode_id" to "$id-e$it", "episode_number" to it, "video_url" to media("video/custom/$id/$it.mp4"))
                }))
            }
        }) else json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
        CLIPS_HOST -> if (r.path.startsWith("s/collection/")) CollectionStub.handle(r) else if (r.path == "clips/clipsjson.php") {
            val target = r.params["target"]
            val type = r.params["media_type"]
            val limit = r.params["limit"]?.toIntOrNull() ?: 100
            val offset = r.params["offset"]?.toIntOrNull() ?: 0
            json(200, clips.filter { c ->
                (type == null || c["media_type"].asString == type) &&
                    (target == null || (c["display_target"]?.asString ?: "both").let { it == "both" || it == target })
            }.drop(offset).take(limit).map { c ->
                c.deepCopy().apply {
                    addProperty("video_url", media("video/clips/${c["id"].asInt}.mp4"))
                    addProperty("poster_url", media("covers/clip-${c["id"].asInt}.jpg"))
                }
            })
        } else json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
        // Media: a plain image for a cover, a few bytes standing in for a video.
        else -> when {
            r.path.endsWith(".mp4") -> StubReply(200, "stub video ${r.path}", "video/mp4")
            r.path.endsWith(".jpg") -> ImageStub.handle(r)
            else -> json(404, mapOf("error" to "No such file"))
        }
    }
}
