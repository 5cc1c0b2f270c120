// Stand-in for the collections service (www.streaming-service.example/s/collection/*.php): featured, search,
// details and "belongs to", computed from collections.json; each part's facts come from the TMDB stand-in's titles.json.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject

object CollectionStub {
    private val collections = StubServers.data("collections.json").getAsJsonArray("collections").map { it.asJsonObject }
    private val titles = StubServers.data("titles.json").getAsJsonArray("titles").associateBy { it.asJsonObject["id"].asString }

    private fun image(c: JsonObject, kind: String) = "https://image.tmdb.org/t/p/w500/collection_${c["id"].asString}_$kind.jpg"

    private fun summary(c: JsonObject) = mapOf(
        "id" to c["id"].asString, "name" to c["name"].asString, "overview" to c["overview"].asString,
        "poster_url" to image(c, "poster"), "backdrop_url" to image(c, "backdrop"), "source" to c["source"].asString,
    )

    private fun part(p: JsonObject): Map<String, Any?> {
        val t = titles[p["media_id"].asString]?.asJsonObject
        return mapOf(
            "media_id" to p["media_id"].asString, "media_type" to p["media_type"].asString,
            "title" to (t?.get("title") ?: t?.get("name"))?.asString.orEmpty(), "overview" to t?.get("overview")?.asString,
            "poster_url" to null, "backdrop_url" to null,
            "release_year" to (t?.get("release_date") ?: t?.get("first_air_date"))?.asString?.take(4),
            "vote_average" to t?.get("vote_average")?.asDouble,
        )
    }

    fun handle(r: StubRequest): StubReply = when (r.path.removePrefix("s/collection/")) {
        "featured.php" -> json(200, collections.filter { it["featured"].asBoolean }
            .take(r.params["limit"]?.toIntOrNull() ?: 20).map(::summary))
        "search.php" -> {
            val q = r.params["q"].orEmpty().trim()
            val found = if (q.isEmpty()) emptyList() else collections.filter {
                it["name"].asString.contains(q, true) || it["overview"].asString.contains(q, true)
            }
            json(200, mapOf("query" to q, "results" to found.take(r.params["limit"]?.toIntOrNull() ?: 10).map(::summary)))
        }
        "details.php" -> collections.firstOrNull { it["id"].asString == r.params["id"] }
            ?.let { c -> json(200, summary(c) + ("parts" to c.getAsJsonArray("parts").map { part(it.asJsonObject) })) }
            ?: json(404, mapOf("error" to "Collection not found"))
        "belongs.php" -> {
            val id = r.params["media_id"] ?: return json(400, mapOf("error" to "media_id is required"))
            json(200, mapOf("collections" to collections.filter { c ->
                c.getAsJsonArray("parts").any { it.asJsonObject["media_id"].asString == id }
            }.map(::summary)))
        }
        else -> json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
    }
}
