// Stand-in for the sports API (www.streamhub.example/s/api-football/) and ScoreBat's feed
// (www.scorebat.com/video-api/v3/feed/), from sports.json, with the pages their links open (match streams,
// news.streamhub.example stories, video.streamhub.example videos, ScoreBat embeds). Kickoffs are set relative to the start
// of the stand-in; status, minute, score and the events so far follow from the clock. Votes and
// reminders are kept in memory per Bearer token.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject

class SportsStub {
    private val data = StubServers.data("sports.json")
    private val startSec = System.currentTimeMillis() / 1000
    private val sports = data.getAsJsonArray("sports").map { it.asJsonObject }
    private val teams = data.getAsJsonObject("teams")
    private val matches = data.getAsJsonArray("matches").map { it.asJsonObject }
    private val votes = HashMap<String, MutableMap<String, String>>()
    private val reminders = HashMap<String, MutableSet<String>>()

    /** What each request asked, newest last, for tests to read what the app sent. */
    val received = java.util.Collections.synchronizedList(mutableListOf<StubRequest>())

    private fun now() = System.currentTimeMillis() / 1000
    private fun JsonObject.str(key: String) = this[key]?.takeUnless { it.isJsonNull }?.asString

    fun handle(r: StubRequest): StubReply {
        received += r
        page(r)?.let { return it }
        if (r.host == "www.scorebat.com") {
            return if (r.path.trimEnd('/') == "video-api/v3/feed") json(200, mapOf("response" to scorebat())) else notFound()
        }
        if (r.path.substringBefore("?") == "s/imdbstreamingservers.php") return PlaybackCleanStub.imdbServers()
        if (!r.path.startsWith("s/api-football/")) return notFound()
        val sport = r.params["sport"]?.ifBlank { null }
        return when (r.path.removePrefix("s/api-football/")) {
            "sports.php" -> json(200, mapOf("ok" to true, "sports" to sports.map { s ->
                mapOf("key" to s.str("key"), "name" to s.str("name"), "leagues" to s["leagues"]) }))
            "feed.php" -> json(200, mapOf("ok" to true, "sport" to sport,
                "live" to list(sport, "live"), "upcoming" to list(sport, "upcoming"), "finished" to list(sport, "finished"),
                "videos" to videos(sport ?: "football"), "news" to news("en")))
            "live.php" -> matchList(sport, list(sport, "live").filter { m -> r.params["id"].let { it == null || it == m["id"] } })
            "upcoming.php" -> matchList(sport, list(sport, null, r.params["days"]?.toIntOrNull() ?: 30).filter { it["status"] != "finished" })
            "finished.php" -> matchList(sport, list(sport, "finished", r.params["days"]?.toIntOrNull() ?: 7))
            "match.php" -> find(r.params["id"])?.let { json(200, mapOf("ok" to true, "data" to match(it))) }
                ?: json(404, mapOf("ok" to false, "error" to "match not found"))
            "rate.php" -> find(r.params["id"])?.let { m ->
                val dto = match(m)
                json(200, mapOf("ok" to true, "id" to dto["id"], "sport" to dto["sport"], "status" to dto["status"],
                    "minute" to dto["minute"], "score" to mapOf("team1" to score(m, "team1"), "team2" to score(m, "team2")),
                    "updated_at" to now(), "next_poll" to if (dto["status"] == "live") 30 else 300))
            } ?: json(404, mapOf("ok" to false, "error" to "match not found"))
            "vote.php" -> vote(r)
            "set_reminder.php" -> reminder(r)
            "standings.php" -> standings(sport ?: "soccer", r.params["league"].orEmpty())
            "news.php" -> (r.params["lang"] ?: "en").let { lang -> news(lang).let { json(200, mapOf("ok" to true, "lang" to lang, "count" to it.size, "data" to it)) } }
            "videos.php" -> json(200, mapOf("ok" to true, "data" to videos(r.params["q"].orEmpty())))
            else -> null
        } ?: notFound()
    }

    // The pages the sports web view opens: a match's stream (s/watch/<id>, with the score so far), a news
    // story, a video's watch or embed page and a ScoreBat embed, each titled from sports.json.
    private fun page(r: StubRequest): StubReply? {
        val url = "https://${r.host}/${r.path.substringBefore("?")}"
        fun entries(key: String) = data.getAsJsonArray(key).map { it.asJsonObject }
        val title = if (r.path.startsWith("s/watch/")) find(r.path.removePrefix("s/watch/").trimEnd('/'))?.let { m ->
            "${teams.getAsJsonObject(m.str("team1"))?.str("name")} ${score(m, "team1") ?: ""} - ${score(m, "team2") ?: ""} " +
                "${teams.getAsJsonObject(m.str("team2"))?.str("name")} (${status(m)})"
        } else entries("news").firstOrNull { it.str("link") == url }?.str("title")
            ?: entries("videos").firstOrNull { v -> url == v.str("embed") || url == "https://video.streamhub.example/watch/${v.str("videoId")}" }?.str("title")
            ?: entries("scorebat").firstOrNull { it.str("embed_src") == url }?.str("title")
        // Each page answered here is only a title and a heading; a ScoreBat embed link opened on
        // ScoreBat itself gives a video player page instead.
        return title?.let { StubReply(200, "<html><head><title>$it</title></head><body><h1>$it</h1></body></html>", "text/html; charset=utf-8") }
    }

    private fun notFound() = json(404, mapOf("ok" to false, "error" to "not found"))

    private fun find(id: String?) = matches.firstOrNull { it.str("id") == id }

    private fun sportOf(m: JsonObject) = sports.first { it.str("key") == m.str("sport") }
    private fun kickoff(m: JsonObject) = startSec + m["kickoff_offset_min"].asLong * 60

    private fun status(m: JsonObject): String {
        val elapsed = now() - kickoff(m)
        return when {
            elapsed < 0 -> "upcoming"
            elapsed < sportOf(m)["duration_min"].asLong * 60 -> "live"
            else -> "finished"
        }
    }

    // Minutes played so far (the whole match once finished), which decides the events shown.
    private fun played(m: JsonObject): Long = when (status(m)) {
        "upcoming" -> -1
        "live" -> (now() - kickoff(m)) / 60 + 1
        else -> Long.MAX_VALUE
    }

    private fun events(m: JsonObject) = m.getAsJsonArray("events").map { it.asJsonObject }.filter { it["min"].asLong <= played(m) }

    private fun score(m: JsonObject, side: String): Int? =
        if (status(m) == "upcoming") null else events(m).count { it.str("type") == "goal" && it.str("team") == side }

    private fun team(m: JsonObject, side: String): Map<String, Any?> {
        val t = teams.getAsJsonObject(m.str(side))
        return mapOf("code" to t.str("code"), "name" to t.str("name"), "short" to t.str("short"), "logo" to null, "flag" to null, "score" to score(m, side))
    }

    private fun match(m: JsonObject): Map<String, Any?> {
        val sport = sportOf(m)
        val status = status(m)
        val stats = m.getAsJsonArray("stats").map { it.asJsonObject }
        return mapOf(
            "id" to m.str("id"), "source" to "stand-in", "sport" to sport.str("key"), "sport_name" to sport.str("name"),
            "league" to m.str("league"),
            "league_name" to sport.getAsJsonArray("leagues").map { it.asJsonObject }.first { it.str("key") == m.str("league") }.str("name"),
            "is_national" to false, "status" to status, "kickoff" to kickoff(m),
            "minute" to if (status == "live") minOf(played(m), 90).toString() else null,
            "stage" to null, "group" to null, "team1" to team(m, "team1"), "team2" to team(m, "team2"), "venue" to m.str("venue"),
            "channel" to m["channel"],
            "events" to events(m).map { e -> mapOf("min" to e.str("min"), "type" to e.str("type"),
                "team" to e.str("team"), "player" to e.str("player"), "detail" to e.str("detail")) },
            "stats" to if (status == "upcoming" || stats.isEmpty()) null else mapOf(
                "team1" to stats.map { mapOf("name" to it.str("name"), "value" to it.str("team1")) },
                "team2" to stats.map { mapOf("name" to it.str("name"), "value" to it.str("team2")) })
        )
    }

    // Matches of a sport (all when null) with the given status (any when null), by kickoff; a day
    // window keeps those kicking off within that many days of now. upcoming.php lists what has not
    // finished yet, the live ones included.
    private fun list(sport: String?, status: String?, days: Int? = null): List<Map<String, Any?>> = matches
        .filter { sport == null || it.str("sport") == sport }
        .filter { status == null || status(it) == status }
        .filter { days == null || kotlin.math.abs(kickoff(it) - now()) <= days * 86_400L }
        .sortedBy { kickoff(it) }
        .map { match(it) }

    private fun matchList(sport: String?, list: List<Map<String, Any?>>) =
        json(200, mapOf("ok" to true, "ts" to now(), "sport" to sport, "count" to list.size, "data" to list))

    private fun vote(r: StubRequest): StubReply {
        val id = r.params["match_id"]
        if (find(id) == null) return json(404, mapOf("ok" to false, "error" to "match not found"))
        val user = r.bearer ?: "guest"
        synchronized(votes) {
            val byUser = votes.getOrPut(id!!) { LinkedHashMap() }
            if (r.method == "POST") {
                val pick = r.params["pick"]
                if (pick !in listOf("team1", "draw", "team2")) return json(400, mapOf("ok" to false, "error" to "pick must be team1, draw or team2"))
                byUser[user] = pick!!
            }
            val total = byUser.size
            fun pct(p: String) = if (total == 0) 0 else byUser.values.count { it == p } * 100 / total
            return json(200, mapOf("ok" to true, "match_id" to id, "myPick" to byUser[user], "total" to total,
                "percents" to mapOf("team1" to pct("team1"), "draw" to pct("draw"), "team2" to pct("team2"))))
        }
    }

    private fun reminder(r: StubRequest): StubReply {
        val m = find(r.params["match_id"]) ?: return json(404, mapOf("ok" to false, "message" to "match not found"))
        val set = synchronized(reminders) { reminders.getOrPut(r.bearer ?: "guest") { LinkedHashSet() } }
        return when (r.params["action"]) {
            "set" -> if (status(m) != "upcoming") json(200, mapOf("ok" to false, "reminded" to false, "message" to "match already started"))
                else { set += m.str("id")!!; json(200, mapOf("ok" to true, "reminded" to true, "message" to "Reminder set for ${r.params["match_label"]}")) }
            "cancel" -> { set -= m.str("id")!!; json(200, mapOf("ok" to true, "reminded" to false, "message" to "Reminder cancelled")) }
            else -> json(400, mapOf("ok" to false, "message" to "action must be set or cancel"))
        }
    }

    /** The reminders a token holds. */
    fun remindersOf(token: String?): Set<String> = synchronized(reminders) { reminders[token ?: "guest"].orEmpty().toSet() }

    // Rows ranked by points (3 a win, 1 a draw; basketball by wins), then goal difference.
    private fun standings(sport: String, league: String): StubReply {
        val groups = data.getAsJsonObject("standings").getAsJsonArray("$sport/$league")
            ?: return json(200, mapOf("ok" to false, "sport" to sport, "league" to league, "data" to null))
        return json(200, mapOf("ok" to true, "sport" to sport, "league" to league, "data" to groups.map { g ->
            val rows = g.asJsonObject.getAsJsonArray("teams").map { it.asJsonObject }.map { row ->
                val t = teams.getAsJsonObject(row.str("team"))
                val won = row["won"].asInt
                val drawn = row["drawn"].asInt
                mapOf("team" to mapOf("id" to row.str("team"), "code" to t.str("code"), "name" to t.str("name"), "logo" to null),
                    "played" to row["played"].asInt, "won" to won, "drawn" to drawn, "lost" to row["lost"].asInt,
                    "goal_diff" to row["gf"].asInt - row["ga"].asInt, "points" to if (sport == "soccer") won * 3 + drawn else won)
            }.sortedWith(compareByDescending<Map<String, Any?>> { it["points"] as Int }.thenByDescending { it["goal_diff"] as Int })
            mapOf("name" to g.asJsonObject.str("name"), "teams" to rows.mapIndexed { i, row -> row + ("rank" to i + 1) })
        }))
    }

    private fun news(lang: String) = data.getAsJsonArray("news").map { it.asJsonObject }
        .filter { it.str("lang") == lang }
        .sortedBy { it["age_min"].asLong }
        .map { n -> mapOf("title" to n.str("title"), "link" to n.str("link"), "desc" to n.str("desc"),
            "date" to startSec - n["age_min"].asLong * 60, "source" to n.str("source"), "image" to n.str("image")) }

    // A video answers a query when any of its words (other than filler ones) is in its title or tags.
    private fun videos(q: String): List<Map<String, Any?>> {
        val words = q.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 2 && it !in setOf("highlights", "match", "the") }
        return data.getAsJsonArray("videos").map { it.asJsonObject }
            .filter { v -> words.isEmpty() || words.any { w -> "${v.str("title")} ${v.str("tags")}".lowercase().contains(w) } }
            .map { v -> mapOf("videoId" to v.str("videoId"), "title" to v.str("title"), "ownerTitle" to v.str("ownerTitle"),
                "timeUtc" to startSec - v["age_min"].asLong * 60, "imageUrl" to v.str("imageUrl"),
                "iframe" to v.str("embed"), "embed" to v.str("embed"), "url" to "https://video.streamhub.example/watch/${v.str("videoId")}") }
    }

    /**
     * Each feed item here carries only a title, a thumbnail and one "Highlights" embed, without
     * the competition, date and match page link that items in ScoreBat's own feed have.
     */
    private fun scorebat() = data.getAsJsonArray("scorebat").map { it.asJsonObject }.map { s ->
        mapOf("title" to s.str("title"), "thumbnail" to s.str("thumbnail"),
            "videos" to listOf(mapOf("title" to "Highlights", "embed" to "<iframe src='${s.str("embed_src")}' allowfullscreen></iframe>")))
    }
}
