// Stand-in for TMDB v3 (api.themoviedb.org/3): trending, discover, the movie and tv lists, details
// (with append_to_response), tv seasons, search, genre lists and companies, each computed from titles.json
// and the request (filters, sort_by, 20 results a page). Needs a Bearer header or an api_key, as TMDB does.
package com.lanrelin.plus.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

class TmdbStub {
    private val data = StubServers.data("titles.json")
    private val titles = data.getAsJsonArray("titles").map { it.asJsonObject }
    private val providers = data.getAsJsonArray("providers").map { it.asJsonObject }
    private val companies = data.getAsJsonArray("companies").map { it.asJsonObject }

    private val JsonObject.id get() = this["id"].asLong
    private val JsonObject.type get() = this["media_type"].asString
    private val JsonObject.date get() = (this["release_date"] ?: this["first_air_date"]).asString
    private val JsonObject.label get() = (this["title"] ?: this["name"]).asString
    private val JsonObject.seasons get() = getAsJsonArray("seasons")?.map { it.asJsonObject }.orEmpty()
    private fun JsonObject.strings(key: String) = getAsJsonArray(key)?.map { it.asString.lowercase() }.orEmpty()
    private fun JsonObject.runtime() = (this["runtime"] ?: this["episode_run_time"]).asInt
    private fun today() = LocalDate.now().toString()

    fun handle(r: StubRequest): StubReply {
        if (r.bearer == null && r.params["api_key"].isNullOrBlank()) {
            return json(401, mapOf("success" to false, "status_code" to 7, "status_message" to "Invalid API key: You must be granted a valid key."))
        }
        val p = r.path.removePrefix("3/").trimEnd('/').split("/")
        val page = r.params["page"]?.toIntOrNull() ?: 1
        if (page !in 1..500) {
            return json(400, mapOf("success" to false, "status_code" to 22, "status_message" to "Invalid page: Pages start at 1 and max at 500."))
        }
        PersonStub.tmdb(p, r.params, page)?.let { return it }
        val type = p[0].takeIf { it == "movie" || it == "tv" }
        return when {
            // The day/week window is only checked, never used, so both give the same popularity
            // order in this stub, while TMDB computes each window on its own.
            p.size == 3 && p[0] == "trending" && p[2] in listOf("day", "week") -> trending(p[1])?.let { json(200, pageOf(it, page, p[1] != "person")) }
            p.size == 2 && p[0] == "discover" && p[1] in listOf("movie", "tv") -> json(200, pageOf(discover(p[1], r.params), page))
            p.size == 2 && p[0] == "search" -> search(p[1], r.params)?.let { json(200, pageOf(it, page, p[1] == "multi")) }
            p.size == 2 && p[0] == "company" -> companies.firstOrNull { it.id.toString() == p[1] }?.let { json(200, it) }
            p.size == 3 && p[0] == "genre" && p[2] == "list" -> data.getAsJsonObject("genres")[p[1]]?.let { json(200, mapOf("genres" to it)) }
            type != null && p.size == 2 && p[1].toLongOrNull() == null -> list(type, p[1])?.let { (items, dates) ->
                json(200, pageOf(items, page) + (dates?.let { mapOf("dates" to it) } ?: emptyMap()))
            }
            type != null && p.size >= 2 -> titles.firstOrNull { it.type == type && it.id.toString() == p[1] }?.let { t ->
                val rest = p.drop(2).joinToString("/")
                when {
                    rest.isEmpty() -> json(200, details(t, r.params["append_to_response"]))
                    type == "tv" && p.size == 4 && p[2] == "season" -> p[3].toIntOrNull()?.let { season(t, it) }
                    else -> part(t, rest, page)?.let { json(200, it) }
                }
            }
            else -> null
        } ?: json(404, mapOf("success" to false, "status_code" to 34, "status_message" to "The resource you requested could not be found."))
    }

    /**
     * "person" gives an empty list here, whereas TMDB's trending/person returns people.
     */
    private fun trending(kind: String): List<JsonObject>? = when (kind) {
        "all" -> titles.sortedByDescending { it["popularity"].asDouble }
        "movie", "tv" -> titles.filter { it.type == kind }.sortedByDescending { it["popularity"].asDouble }
        "person" -> emptyList()
        else -> null
    }

    // The named lists; now_playing and on_the_air give what has come out, newest first.
    private fun list(type: String, name: String): Pair<List<JsonObject>, Map<String, String>?>? {
        val all = titles.filter { it.type == type }
        val out = all.filter { it.date <= today() }
        // tv/on_the_air and tv/airing_today share one rule here: every released show, ordered by
        // its newest season's air date. TMDB instead limits these to shows with an episode airing
        // in the next seven days or today.
        val items = when ("$type/$name") {
            "movie/popular", "tv/popular" -> all.sortedByDescending { it["popularity"].asDouble }
            "movie/top_rated", "tv/top_rated" -> out.filter { it["vote_count"].asInt > 0 }
                .sortedWith(compareByDescending<JsonObject> { it["vote_average"].asDouble }.thenByDescending { it["vote_count"].asInt })
            "movie/upcoming" -> all.filter { it.date > today() }.sortedBy { it.date }
            "movie/now_playing" -> out.sortedByDescending { it.date }
            "tv/on_the_air", "tv/airing_today" -> out.sortedByDescending { t -> t.seasons.maxOf { it["air_date"].asString } }
            else -> return null
        }
        val dates = if (type == "movie" && name in listOf("upcoming", "now_playing") && items.isNotEmpty()) {
            mapOf("minimum" to items.minOf { it.date }, "maximum" to items.maxOf { it.date })
        } else null
        return items to dates
    }

    private fun discover(type: String, q: Map<String, String>): List<JsonObject> {
        // "a|b" asks for any of the values, "a,b" for all of them, as TMDB reads them.
        fun matches(value: String, have: List<String>) = value.lowercase().let { v ->
            if ('|' in v) v.split('|').any { it.trim() in have } else v.split(',').filter { it.isNotBlank() }.all { it.trim() in have }
        }
        fun day(v: String, end: Boolean) = if (v.length == 4) (if (end) "$v-12-31" else "$v-01-01") else v
        var list = titles.filter { it.type == type }
        for ((key, v) in q) {
            if (v.isBlank()) continue
            list = when (key) {
                "with_genres" -> list.filter { matches(v, it.strings("genre_ids")) }
                "without_genres" -> list.filter { t -> v.split(',', '|').none { it.trim() in t.strings("genre_ids") } }
                "with_original_language" -> list.filter { matches(v, listOf(it["original_language"].asString)) }
                "with_origin_country" -> list.filter { matches(v, it.strings("origin_country")) }
                "with_watch_providers" -> list.filter { matches(v, it.strings("providers")) }
                "with_networks", "with_companies" -> list.filter { t ->
                    matches(v, t.getAsJsonArray(if (key == "with_networks") "networks" else "production_companies")?.map { it.asJsonObject["id"].asString }.orEmpty())
                }
                "with_runtime.gte" -> list.filter { it.runtime() >= (v.toIntOrNull() ?: 0) }
                "with_runtime.lte" -> list.filter { it.runtime() <= (v.toIntOrNull() ?: Int.MAX_VALUE) }
                "year", "primary_release_year", "first_air_date_year" -> list.filter { it.date.startsWith(v) }
                "primary_release_date.gte", "release_date.gte", "first_air_date.gte", "air_date.gte" -> list.filter { it.date >= day(v, false) }
                "primary_release_date.lte", "release_date.lte", "first_air_date.lte", "air_date.lte" -> list.filter { it.date <= day(v, true) }
                "vote_average.gte" -> list.filter { it["vote_average"].asDouble >= (v.toDoubleOrNull() ?: 0.0) }
                "vote_average.lte" -> list.filter { it["vote_average"].asDouble <= (v.toDoubleOrNull() ?: 10.0) }
                "vote_count.gte" -> list.filter { it["vote_count"].asInt >= (v.toIntOrNull() ?: 0) }
                else -> list
            }
        }
        val field = q["sort_by"]?.substringBeforeLast('.').orEmpty()
        val sorted = when (field) {
            "vote_average", "vote_count" -> list.sortedBy { it[field].asDouble }
            "primary_release_date", "release_date", "first_air_date" -> list.sortedBy { it.date }
            "title", "name", "original_title", "original_name" -> list.sortedBy { it.label.lowercase() }
            else -> list.sortedBy { it["popularity"].asDouble }
        }
        return if (q["sort_by"]?.endsWith(".asc") == true) sorted else sorted.reversed()
    }

    /**
     * Person, collection, company and keyword searches always give no results here, unlike TMDB.
     * Movie and tv search is only a case-insensitive substring match on the title, narrowed by a
     * year prefix if one is given.
     */
    private fun search(kind: String, q: Map<String, String>): List<JsonObject>? {
        val types = when (kind) {
            "movie", "tv" -> listOf(kind)
            "multi" -> listOf("movie", "tv")
            "person", "collection", "company", "keyword" -> emptyList()
            else -> return null
        }
        val query = q["query"].orEmpty().trim().lowercase()
        val year = q["year"] ?: q["primary_release_year"] ?: q["first_air_date_year"]
        if (query.isEmpty()) return emptyList()
        return titles.filter { it.type in types && it.label.lowercase().contains(query) && (year.isNullOrBlank() || it.date.startsWith(year)) }
            .sortedByDescending { it["popularity"].asDouble }
    }

    private fun pageOf(list: List<JsonObject>, page: Int, withType: Boolean = false): Map<String, Any> = mapOf(
        "page" to page,
        "results" to list.drop((page - 1) * 20).take(20).map { item(it, withType) },
        "total_pages" to maxOf(1, (list.size + 19) / 20),
        "total_results" to list.size,
    )

    // A title as TMDB lists it.
    private fun item(t: JsonObject, withType: Boolean): JsonObject = JsonObject().apply {
        addProperty("id", t.id)
        if (t.type == "movie") {
            addProperty("title", t.label); addProperty("original_title", t.label); addProperty("release_date", t.date)
            addProperty("video", false)
        } else {
            addProperty("name", t.label); addProperty("original_name", t.label); addProperty("first_air_date", t.date)
        }
        add("origin_country", t["origin_country"])
        addProperty("adult", false)
        addProperty("overview", t["overview"].asString)
        add("genre_ids", t["genre_ids"])
        addProperty("original_language", t["original_language"].asString)
        addProperty("poster_path", t["poster_path"]?.asString ?: "/${t.id}-poster.jpg")
        addProperty("backdrop_path", t["backdrop_path"]?.asString ?: "/${t.id}-backdrop.jpg")
        for (key in listOf("vote_average", "vote_count", "popularity")) add(key, t[key])
        if (withType) addProperty("media_type", t.type)
    }

    private fun details(t: JsonObject, append: String?): JsonObject = item(t, false).apply {
        val names = data.getAsJsonObject("genres").getAsJsonArray(t.type).map { it.asJsonObject }
        add("genres", stubGson.toJsonTree(names.filter { g -> g["id"].asString in t.strings("genre_ids") }))
        add("production_countries", stubGson.toJsonTree(t.strings("origin_country").map { mapOf("iso_3166_1" to it.uppercase()) }))
        add("production_companies", t["production_companies"] ?: JsonArray())
        addProperty("tagline", t["tagline"]?.asString ?: "")
        if (t.type == "movie") {
            addProperty("runtime", t.runtime())
            addProperty("imdb_id", t["imdb_id"]?.asString)
            // Status is only ever "Released" or "Post Production", chosen by date, while TMDB also
            // uses values such as "Planned", "In Production", "Rumored" and "Canceled".
            addProperty("status", if (t.date <= today()) "Released" else "Post Production")
        } else {
            val seasons = t.seasons
            val last = seasons.last()
            addProperty("number_of_seasons", seasons.size)
            addProperty("number_of_episodes", seasons.sumOf { it["episode_count"].asInt })
            // The last air date is computed, not stored: one week per episode after the last
            // season's air date. For example, a season first airing 2020-01-01 with 10 episodes
            // gives 2020-03-04.
            addProperty("last_air_date", episodeDate(last, last["episode_count"].asInt))
            add("episode_run_time", stubGson.toJsonTree(listOf(t.runtime())))
            add("networks", t["networks"])
            add("seasons", stubGson.toJsonTree(seasons.map { s ->
                val n = s["season_number"].asInt
                mapOf("id" to t.id * 100 + n, "name" to "Season $n", "season_number" to n, "episode_count" to s["episode_count"].asInt,
                    "air_date" to s["air_date"].asString, "overview" to "", "poster_path" to "/${t.id}-s$n.jpg")
            }))
        }
        append?.split(',')?.map { it.trim() }?.forEach { name -> part(t, name, 1)?.let { add(name, stubGson.toJsonTree(it)) } }
    }

    /**
     * Credits come back with empty cast and crew, and images with no backdrops or posters. Videos
     * always hold a single official YouTube trailer. TMDB returns each title's own data for all of
     * these.
     */
    private fun part(t: JsonObject, name: String, page: Int): Map<String, Any?>? = when (name) {
        "credits" -> mapOf("id" to t.id, "cast" to emptyList<Any>(), "crew" to emptyList<Any>())
        "recommendations", "similar" -> pageOf(titles.filter { o ->
            o !== t && o.type == t.type && o.strings("genre_ids").any { it in t.strings("genre_ids") }
        }.sortedByDescending { it["popularity"].asDouble }, page)
        "videos" -> mapOf("id" to t.id, "results" to listOf(mapOf("id" to "v${t.id}", "key" to "lk${t.id}", "name" to "Official Trailer",
            "site" to "YouTube", "type" to "Trailer", "official" to true)))
        "external_ids" -> mapOf("id" to t.id, "imdb_id" to t["imdb_id"]?.asString)
        "images" -> mapOf("id" to t.id, "backdrops" to emptyList<Any>(), "posters" to emptyList<Any>(),
            "logos" to listOfNotNull(t["logo_path"]?.asString?.let { mapOf("file_path" to it, "iso_639_1" to "en") }))
        "watch/providers" -> {
            val own = providers.filter { it["provider_id"].asString in t.strings("providers") }
            // Providers are only ever listed under the US region, while TMDB keys results by each
            // country where the title streams.
            mapOf("id" to t.id, "results" to if (own.isEmpty()) emptyMap() else mapOf("US" to mapOf(
                "link" to "https://www.themoviedb.org/${t.type}/${t.id}/watch?locale=US", "flatrate" to own)))
        }
        else -> null
    }

    private fun episodeDate(season: JsonObject, episode: Int) =
        LocalDate.parse(season["air_date"].asString).plusWeeks(episode - 1L).toString()

    private fun season(t: JsonObject, n: Int): StubReply? {
        val s = t.seasons.firstOrNull { it["season_number"].asInt == n } ?: return null
        // Episodes are synthesized here: each airs one week after the one before, with no still
        // image and zero votes, whereas TMDB gives every episode its own data.
        val episodes = (1..s["episode_count"].asInt).map { e ->
            mapOf("id" to (t.id * 100 + n) * 100 + e, "show_id" to t.id, "season_number" to n, "episode_number" to e,
                "name" to "Episode $e", "overview" to "", "air_date" to episodeDate(s, e), "runtime" to t.runtime(),
                "still_path" to null, "vote_average" to 0.0, "vote_count" to 0)
        }
        return json(200, mapOf("id" to t.id * 100 + n, "name" to "Season $n", "overview" to "", "season_number" to n,
            "air_date" to s["air_date"].asString, "poster_path" to "/${t.id}-s$n.jpg", "episodes" to episodes))
    }
}
