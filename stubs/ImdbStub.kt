// Stand-ins for the IMDb side of discovery: IMDb's suggestion API (v3.sg.media-imdb.com/suggestion/<c>/<q>.json)
// and the backend's imdb/featured.php and imdb/search.php (www.moviebackend.example), answered from imdb.json.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import java.net.URLDecoder

object ImdbStub {
    const val SUGGESTION_HOST = "v3.sg.media-imdb.com"
    const val BACKEND_HOST = "www.moviebackend.example"
    private val data = StubServers.data("imdb.json")
    private val titles = data.getAsJsonArray("titles").map { it.asJsonObject }
    private val people = data.getAsJsonArray("people").map { it.asJsonObject }

    private fun JsonObject.str(key: String) = this[key]?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    // A backend item: the title's fields as the backend stores them, without the stand-in's own flag.
    private fun item(t: JsonObject) = t.entrySet().filter { it.key != "active" }.associate { it.key to it.value }

    /** suggestion/<first char>/<query>.json: titles whose name contains the query, and people likewise. */
    fun suggestion(r: StubRequest): StubReply {
        val parts = r.path.split("/")
        if (parts.size != 3 || parts[0] != "suggestion" || !parts[2].endsWith(".json")) return json(404, mapOf("error" to "no such path"))
        val q = URLDecoder.decode(parts[2].removeSuffix(".json"), "UTF-8").lowercase()
        if (!q.startsWith(parts[1])) return json(200, mapOf("d" to emptyList<Any>(), "q" to q))
        val found = titles.filter { it.str("title").lowercase().contains(q) }.map { t ->
            val (label, qid) = when (t.str("type")) {
                "tvSeries" -> "TV series" to "tvSeries"
                "tvMiniSeries" -> "TV mini-series" to "tvMiniSeries"
                else -> "feature" to "movie"
            }
            mapOf("id" to t.str("imdb_id"), "l" to t.str("title"), "q" to label, "qid" to qid, "y" to t.str("year").toInt(),
                "s" to t.str("actors"), "i" to t.str("poster_url").ifEmpty { null }?.let { mapOf("imageUrl" to it) })
        } + people.filter { it.str("name").lowercase().contains(q) }.map { p ->
            mapOf("id" to p.str("id"), "l" to p.str("name"), "s" to p.str("known_for"))
        }
        return json(200, mapOf("d" to found, "q" to q, "v" to 1))
    }

    /** imdb/featured.php (active items, newest first, up to limit) and imdb/search.php (title, plot or people). */
    fun backend(r: StubRequest): StubReply = when (r.path) {
        "imdb/featured.php" -> {
            val limit = r.params["limit"]?.toIntOrNull() ?: 20
            val shown = titles.filter { r.params["active"] != "1" || it["active"]?.asBoolean == true }.sortedByDescending { it.str("released") }
            json(200, mapOf("items" to shown.take(limit).map(::item), "total" to shown.size))
        }
        "imdb/search.php" -> {
            val q = r.params["q"].orEmpty().trim().lowercase()
            if (r.params["action"] != "search" || q.isEmpty()) json(400, mapOf("error" to "action=search and q are required"))
            else json(200, mapOf("items" to titles.filter { t -> listOf("title", "plot", "actors", "directors").any { t.str(it).lowercase().contains(q) } }.map(::item)))
        }
        else -> json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
    }
}
