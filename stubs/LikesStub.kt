// Stand-in for the backend's lanrelin_likes.php: users' likes on titles, kept in memory. "check" gives one
// title's count and whether the caller likes it; "trending" ranks the liked titles by count, with the
// title's facts from titles.json.
package com.lanrelin.plus.stubs

object LikesStub {
    private val titles = StubServers.data("titles.json").getAsJsonArray("titles").map { it.asJsonObject }
    private val likes = linkedMapOf<String, MutableSet<Int>>() // "media_type:tmdb_id" -> user ids

    fun handle(r: StubRequest, userId: Int?): StubReply {
        val type = r.params["media_type"].orEmpty()
        val id = r.params["tmdb_id"].orEmpty()
        val who = likes["$type:$id"].orEmpty()
        return when {
            r.method == "GET" && r.params["type"] == "check" -> json(200, mapOf("liked" to (userId in who), "count" to who.size))
            r.method == "GET" && r.params["type"] == "trending" -> json(200, mapOf("items" to trending(r.params["limit"]?.toIntOrNull() ?: 20, userId)))
            r.method == "GET" -> json(400, mapOf("error" to "type must be check or trending"))
            userId == null -> json(401, mapOf("error" to "Unauthorized"))
            type.isBlank() || id.isBlank() -> json(400, mapOf("error" to "tmdb_id and media_type are required"))
            r.method == "POST" -> likes.getOrPut("$type:$id") { linkedSetOf() }.let { it += userId; json(200, mapOf("count" to it.size)) }
            r.method == "DELETE" -> { likes["$type:$id"]?.remove(userId); json(200, mapOf("count" to who.size)) }
            else -> json(405, mapOf("error" to "GET, POST or DELETE"))
        }
    }

    private fun trending(limit: Int, userId: Int?) = likes.entries.filter { it.value.isNotEmpty() }.sortedByDescending { it.value.size }.take(limit).map { (key, who) ->
        val (type, id) = key.split(":", limit = 2)
        val t = titles.firstOrNull { it["media_type"].asString == type && it["id"].asString == id }
        val date = t?.let { (it["release_date"] ?: it["first_air_date"]).asString }
        mapOf("tmdb_id" to id.toIntOrNull(), "media_type" to type, "like_count" to who.size, "liked_by_me" to (userId in who),
            "title" to t?.let { (it["title"] ?: it["name"]).asString }, "poster_url" to t?.let { "https://image.tmdb.org/t/p/w500/$id-poster.jpg" },
            "overview" to t?.get("overview")?.asString, "vote_average" to t?.get("vote_average")?.asDouble, "year" to date?.take(4))
    }
}
