// Stand-in for TMDB's people (person/popular, search/person, person/<id> with external_ids, movie_credits
// and tv_credits appended) and the backend's actor_profile.php, computed from people.json and titles.json.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject

object PersonStub {
    private val people = StubServers.data("people.json").getAsJsonArray("people").map { it.asJsonObject }
    private val titles = StubServers.data("titles.json").getAsJsonArray("titles").map { it.asJsonObject }

    private fun JsonObject.str(key: String) = this[key]?.takeIf { !it.isJsonNull }?.asString
    private fun byId(id: String?) = people.firstOrNull { it.str("id") == id }
    private fun profilePath(p: JsonObject) = "/${p.str("id")}-profile.jpg"
    private val notFound get() = json(404, mapOf("success" to false, "status_code" to 34, "status_message" to "The resource you requested could not be found."))

    /** The people paths of TMDB v3 ([p]: the path after 3/, split on '/'); null for any other path. */
    fun tmdb(p: List<String>, q: Map<String, String>, page: Int): StubReply? = when {
        p == listOf("person", "popular") -> json(200, pageOf(people.sortedByDescending { it["popularity"].asDouble }, page))
        p == listOf("search", "person") -> {
            val query = q["query"].orEmpty().trim().lowercase()
            val found = if (query.isEmpty()) emptyList() else people.filter { it.str("name")!!.lowercase().contains(query) }
            json(200, pageOf(found.sortedByDescending { it["popularity"].asDouble }, page))
        }
        p.size == 2 && p[0] == "person" && p[1].toIntOrNull() != null -> byId(p[1])?.let { json(200, details(it, q["append_to_response"])) } ?: notFound
        else -> null
    }

    private fun pageOf(list: List<JsonObject>, page: Int) = mapOf(
        "page" to page,
        "results" to list.drop((page - 1) * 20).take(20).map { p ->
            mapOf("id" to p["id"].asInt, "name" to p.str("name"), "known_for_department" to p.str("known_for_department"),
                "popularity" to p["popularity"].asDouble, "gender" to p["gender"].asInt, "adult" to false, "profile_path" to profilePath(p))
        },
        "total_pages" to maxOf(1, (list.size + 19) / 20),
        "total_results" to list.size,
    )

    private fun details(p: JsonObject, append: String?): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>("id" to p["id"].asInt, "profile_path" to profilePath(p), "popularity" to p["popularity"].asDouble)
        // also_known_as, homepage and adult are never set, though TMDB's person details include
        // them.
        for (key in listOf("name", "imdb_id", "biography", "birthday", "deathday", "place_of_birth", "known_for_department")) out[key] = p.str(key)
        out["gender"] = p["gender"].asInt
        // Crew is always empty and external_ids holds only the IMDb id. TMDB also lists a person's
        // crew jobs and their ids on other sites.
        for (part in append.orEmpty().split(',').map { it.trim() }) when (part) {
            "external_ids" -> out[part] = mapOf("id" to p["id"].asInt, "imdb_id" to p.str("imdb_id"))
            "movie_credits", "tv_credits" -> out[part] = mapOf("id" to p["id"].asInt, "cast" to credits(p, part.removeSuffix("_credits")), "crew" to emptyList<Any>())
        }
        return out
    }

    // The titles of one media type a person plays in, as TMDB lists them, with the role as "character".
    private fun credits(p: JsonObject, type: String) = p.getAsJsonArray("credits").map { it.asJsonObject }.filter { it.str("media_type") == type }.mapNotNull { c ->
        titles.firstOrNull { it.str("media_type") == type && it.str("id") == c.str("id") }?.let { t ->
            val date = if (type == "movie") "release_date" else "first_air_date"
            mapOf("id" to t["id"].asLong, (if (type == "movie") "title" else "name") to (t.str("title") ?: t.str("name")), date to t.str(date),
                "character" to c.str("character"), "overview" to t.str("overview"), "poster_path" to "/${t.str("id")}-poster.jpg",
                "vote_average" to t["vote_average"].asDouble, "popularity" to t["popularity"].asDouble, "genre_ids" to t["genre_ids"])
        }
    }

    /** The backend's actor_profile.php?actor_id=: the profile the server keeps for an actor. */
    fun actorProfile(r: StubRequest): StubReply {
        val p = byId(r.params["actor_id"]) ?: return json(404, mapOf("success" to false, "error" to "Actor not found"))
        return json(200, mapOf("success" to true, "id" to p["id"].asInt, "name" to p.str("name"), "biography" to p.str("biography"),
            "birthday" to p.str("birthday"), "deathday" to p.str("deathday"), "place_of_birth" to p.str("place_of_birth"),
            "profile_url" to "https://image.tmdb.org/t/p/w500${profilePath(p)}", "known_for_department" to p.str("known_for_department"),
            "gender" to p["gender"].asInt))
    }
}
