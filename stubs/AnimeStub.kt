// Stand-in for Jikan (api.jikan.moe/v4): top, this season, search and one anime, from anime.json.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject

object AnimeStub {
    const val HOST = "api.jikan.moe"
    private const val PAGE_SIZE = 25
    private val anime by lazy { StubServers.data("anime.json").getAsJsonArray("anime").map { it.asJsonObject } }

    fun handle(r: StubRequest): StubReply {
        val path = r.path.substringBefore("?").removeSuffix("/")
        val page = r.params["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return when {
            // filter=airing is what trending asks for; top is ordered by score.
            path == "v4/top/anime" -> list(anime.filter { r.params["filter"] != "airing" || it["airing"].asBoolean }
                .sortedByDescending { it["score"].asDouble }, page)
            path == "v4/seasons/now" -> list(anime.filter { it["airing"].asBoolean }.sortedByDescending { it["members"].asLong }, page)
            path == "v4/anime" -> {
                val q = r.params["q"].orEmpty().lowercase()
                list(anime.filter { it["title"].asString.lowercase().contains(q) }, page)
            }
            path.startsWith("v4/anime/") -> anime.firstOrNull { it["mal_id"].asString == path.substringAfterLast("/") }
                ?.let { json(200, mapOf("data" to entry(it))) } ?: json(404, mapOf("status" to 404, "message" to "Resource does not exist"))
            else -> json(404, mapOf("status" to 404, "message" to "Not found"))
        }
    }

    private fun list(items: List<JsonObject>, page: Int): StubReply {
        val chunk = items.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
        // Jikan's pagination also has last_visible_page and items, but here only current_page and
        // has_next_page are given.
        return json(200, mapOf(
            "pagination" to mapOf("current_page" to page, "has_next_page" to (items.size > page * PAGE_SIZE)),
            "data" to chunk.map(::entry)
        ))
    }

    // Jikan's shape for the fields the app reads, the poster URL made from the id.
    private fun entry(a: JsonObject): JsonObject = a.deepCopy().apply {
        // Jikan also gives small and large URLs and a webp set, but only jpg image_url exists
        // here.
        val jpg = JsonObject().apply { addProperty("image_url", "https://cdn.myanimelist.net/images/anime/${a["mal_id"].asString}.jpg") }
        add("images", JsonObject().apply { add("jpg", jpg) })
    }
}
