// The backend's playback extras: the admin's custom sources of a title and the missing-content reports.
package com.lanrelin.plus.stubs

import java.util.concurrent.CopyOnWriteArrayList

object PlaybackCleanStub {
    val ENDPOINTS = setOf("custom_sources.php", "missing_content.php")

    private val titles = StubServers.data("titles.json").getAsJsonArray("titles").map { it.asJsonObject }

    /** The missing-content reports received, as their parameters, oldest first. */
    val missingReports = CopyOnWriteArrayList<Map<String, String>>()

    // The IMDb-keyed embed pages of the built-in servers the stand-in knows.
    private val IMDB_TEMPLATES = mapOf(
        "vidsrc" to ("https://vidsrc.sh/embed/movie/{imdb_id}" to "https://vidsrc.sh/embed/tv/{imdb_id}/{season}/{episode}"),
        "videasy" to ("https://player.videasy.ws/embed/movie/{imdb_id}" to "https://player.videasy.ws/embed/tv/{imdb_id}/{season}/{episode}"),
        "vidlink" to ("https://vidlink.pro/movie/{imdb_id}" to "https://vidlink.pro/tv/{imdb_id}/{season}/{episode}"),
    )

    // imdbstreamingservers.php: the enabled servers of backend.json that have an IMDb page, by priority.
    fun imdbServers(): StubReply {
        val servers = StubServers.data("backend.json").getAsJsonArray("playback_servers").map { it.asJsonObject }
            .filter { it["enabled"].asBoolean && it["id"].asString in IMDB_TEMPLATES }.sortedBy { it["priority"].asInt }
        return json(200, mapOf("servers" to servers.map { e ->
            val (movie, tv) = IMDB_TEMPLATES.getValue(e["id"].asString)
            mapOf("id" to e["id"].asString, "label" to (e["label"]?.asString ?: e["id"].asString.replaceFirstChar(Char::titlecase)), "movie_url" to movie, "tv_url" to tv)
        }))
    }

    fun handle(r: StubRequest, endpoint: String, userId: Int?): StubReply = when (endpoint) {
        "custom_sources.php" -> customSources(r)
        else -> missingContent(r, userId)
    }

    // A known title has two sources: the backend's own file (mp4) and an embed page; an episode's embed names it.
    private fun customSources(r: StubRequest): StubReply {
        val id = r.params["tmdb_id"]
        val title = titles.firstOrNull { it["id"].asString == id } ?: return json(200, mapOf("sources" to emptyList<Any>()))
        val tv = r.params["media_type"] == "tv" && r.params["season"] != null && r.params["episode"] != null
        val embed = if (tv) "https://stream-site.example/tv/$id/${r.params["season"]}/${r.params["episode"]}" else "https://stream-site.example/movie/$id"
        return json(200, mapOf("sources" to listOf(
            mapOf("id" to 2, "label" to "LanreLin Embed", "url" to embed, "stream_type" to "embed", "sort_order" to 2),
            mapOf("id" to 1, "label" to "LanreLin Direct", "url" to "https://${r.host}/s/media/sample.mp4?name=${title["id"].asString}",
                "stream_type" to "mp4", "quality" to "720p", "language" to title["original_language"]?.asString, "sort_order" to 1),
        )))
    }

    private fun missingContent(r: StubRequest, userId: Int?): StubReply {
        if (r.method != "POST") return json(405, mapOf("success" to false, "error" to "POST only"))
        val id = r.params["tmdb_id"] ?: return json(400, mapOf("success" to false, "error" to "tmdb_id required"))
        if (titles.none { it["id"].asString == id && it["media_type"].asString == r.params["type"] }) {
            return json(404, mapOf("success" to false, "error" to "Unknown show"))
        }
        val report = r.params + ("user_id" to (userId?.toString() ?: ""))
        val repeat = missingReports.any { it == report }
        if (!repeat) missingReports += report
        return json(200, mapOf("success" to true, "message" to if (repeat) "Already requested" else "Request received"))
    }
}
