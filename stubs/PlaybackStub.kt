// Stand-ins for the playback side: the subtitle host and the embed hosts of the built-in servers.
package com.lanrelin.plus.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PlaybackStub {
    companion object {
        const val SUBS_HOST = "www.subs-host.example"
        // Subtitle search APIs: SubDL answers {subtitles[]}, Wyzie {data[]}, from subtitles.json's releases.
        val SEARCH_HOSTS = mapOf("api.subdl.com" to "subdl", "wyzieapi.com" to "wyzie")
        // Embed hosts of ServerLoader's built-in list (movie and tv pages).
        val EMBED_HOSTS = listOf("stream-site.example", "vidsrc.sh", "www.vidsrc.sh", "player.videasy.ws", "vidlink.pro")
        val HOSTS = listOf(SUBS_HOST) + EMBED_HOSTS + SEARCH_HOSTS.keys
        private val LANGUAGES = setOf("english", "french", "spanish")
    }

    private val titles = StubServers.data("titles.json").getAsJsonArray("titles").map { it.asJsonObject }
    private val releases = StubServers.data("subtitles.json").getAsJsonArray("releases").map { it.asJsonObject }

    /** Custom subtitles uploaded to the backend's sub/custom/upload.php, by the path they are served at. */
    val customSubs = ConcurrentHashMap<String, String>()

    /** Every request these hosts answered, as "host/path?query", oldest first. */
    val received = CopyOnWriteArrayList<String>()

    fun handle(r: StubRequest): StubReply {
        received += "${r.host}/${r.path}" + r.params.entries.joinToString("&", prefix = "?") { "${it.key}=${it.value}" }
        return when (r.host) {
            SUBS_HOST -> subtitles(r)
            in SEARCH_HOSTS -> search(r, SEARCH_HOSTS.getValue(r.host))
            else -> embed(r)
        }
    }

    private fun vtt(body: String) = StubReply(200, body, "text/vtt; charset=utf-8")

    // sub/api.php: a WebVTT file for a known title in a supported language, cue times moved by offset_ms.
    // sub/get.php: the search page; sub/file/<id>.srt: one release's SubRip file.
    private fun subtitles(r: StubRequest): StubReply {
        val path = r.path.substringBefore("?")
        if (path == "sub/get.php") return searchPage(r.params["search"].orEmpty())
        if (path.startsWith("sub/file/") && path.endsWith(".srt")) return srtFile(path.removePrefix("sub/file/").removeSuffix(".srt"))
        if (path != "sub/api.php") return StubReply(404, "Not found", "text/plain")
        val title = titles.firstOrNull { it["id"].asString == r.params["tmdb_id"] }
            ?: return vtt("WEBVTT\n\nNOTE [LanreLin] Unknown title\n")
        val lang = r.params["lang"].orEmpty()
        if (lang !in LANGUAGES) return vtt("WEBVTT\n\nNOTE [LanreLin] No $lang subtitle\n")
        val offset = r.params["offset_ms"]?.toLongOrNull() ?: 0L
        val name = (title["title"] ?: title["name"]).asString
        val where = if (r.params["type"] == "tv") " S${r.params["season"]}E${r.params["episode"]}" else ""
        fun cue(startMs: Long, endMs: Long, text: String) = "${time(startMs + offset)} --> ${time(endMs + offset)}\n$text\n"
        return vtt("WEBVTT\n\n" + cue(1_000, 4_000, "$name$where") + "\n" + cue(5_000, 8_000, "[$lang]"))
    }

    private fun time(ms: Long): String {
        val t = ms.coerceAtLeast(0)
        return "%02d:%02d:%02d.%03d".format(t / 3_600_000, t / 60_000 % 60, t / 1000 % 60, t % 1000)
    }

    // An embed page whose video requests the title's playlist, and the playlist itself.
    private fun embed(r: StubRequest): StubReply {
        if (r.path.endsWith(".m3u8")) {
            return StubReply(200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nsegment0.ts\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
        }
        val id = r.path.split("/").firstOrNull { it.isNotEmpty() && it.all(Char::isDigit) }
            ?: return StubReply(404, "<html><body>Not found</body></html>", "text/html; charset=utf-8")
        val media = "https://${r.host}/media/$id/" + r.path.substringAfter("$id/", "").replace("/", "_") + "index.m3u8"
        return StubReply(200, "<html><body><video autoplay src=\"$media\"></video></body></html>", "text/html; charset=utf-8")
    }

    private fun titleName(t: com.google.gson.JsonObject) = (t["title"] ?: t["name"]).asString

    // A release's id: <tmdb>-<lang>-<quality>, with -s<S>e<E> for an episode.
    private class Release(val tmdbId: String, val lang: String, val quality: String, val api: String, val season: Int?, val episode: Int?) {
        val id get() = "$tmdbId-$lang-$quality" + if (season != null) "-s${season}e$episode" else ""
    }

    private fun releasesOf(tmdbId: String, season: Int?, episode: Int?) = releases.filter { it["tmdb_id"].asString == tmdbId }
        .map { Release(tmdbId, it["lang"].asString, it["quality"].asString, it["api"].asString, season, episode) }

    private fun releaseName(rel: Release): String? {
        val title = titles.firstOrNull { it["id"].asString == rel.tmdbId } ?: return null
        val year = (title["release_date"] ?: title["first_air_date"])?.asString.orEmpty().take(4)
        val where = if (rel.season != null) ".S%02dE%02d".format(rel.season, rel.episode) else ".$year"
        return titleName(title).replace(" ", ".") + where + ".${rel.quality}.WEB"
    }

    private fun fileUrl(rel: Release) = "https://$SUBS_HOST/sub/file/${rel.id}.srt"

    // The page get.php shows for "<title>" or "<title> Sxx Eyy" (spaces sent as '+'): a link per release.
    private fun searchPage(search: String): StubReply {
        val words = search.replace("+", " ").trim()
        val episode = Regex("""^(.*?)\s+S(\d+)\s*E(\d+)$""", RegexOption.IGNORE_CASE).find(words)
        val name = episode?.groupValues?.get(1) ?: words
        val title = titles.firstOrNull { titleName(it).equals(name.trim(), true) }
        val links = title?.let { releasesOf(it["id"].asString, episode?.groupValues?.get(2)?.toInt(), episode?.groupValues?.get(3)?.toInt()) }.orEmpty()
            .joinToString("") { "<li><a href=\"${fileUrl(it)}\">${releaseName(it)}</a> [${it.lang}]</li>" }
        val body = if (links.isEmpty()) "<p>No subtitles found for $words</p>" else "<ul>$links</ul>"
        return StubReply(200, "<!DOCTYPE html><html><body><h1>Subtitles: $words</h1>$body</body></html>", "text/html; charset=utf-8")
    }

    private fun srtFile(id: String): StubReply {
        val parts = id.split("-")
        val se = parts.getOrNull(3)?.let { Regex("""s(\d+)e(\d+)""").matchEntire(it) }
        val rel = releasesOf(parts[0], se?.groupValues?.get(1)?.toInt(), se?.groupValues?.get(2)?.toInt())
            .firstOrNull { it.id == id } ?: return StubReply(404, "Not found", "text/plain")
        val name = releaseName(rel) ?: return StubReply(404, "Not found", "text/plain")
        val text = "1\r\n00:00:01,000 --> 00:00:04,000\r\n$name\r\n\r\n2\r\n00:00:05,000 --> 00:00:08,000\r\n[${rel.lang}] ${rel.quality}\r\n"
        return StubReply(200, text, "application/x-subrip", headers = mapOf("Content-Disposition" to "attachment; filename=\"$name.srt\""))
    }

    // api/v1/subtitles (SubDL) and api/v1/subtitles/search (Wyzie): the title's releases this API knows, in the asked languages.
    private fun search(r: StubRequest, api: String): StubReply {
        val (seasonKey, episodeKey) = if (api == "subdl") "season_number" to "episode_number" else "season" to "episode"
        val langs = r.params["languages"].orEmpty().split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val tv = r.params["type"] == "tv"
        val found = releasesOf(r.params["tmdb_id"].orEmpty(), if (tv) r.params[seasonKey]?.toIntOrNull() ?: 1 else null, if (tv) r.params[episodeKey]?.toIntOrNull() ?: 1 else null)
            .filter { it.api == api && (langs.isEmpty() || it.lang in langs) }
            .map { mapOf("id" to "$api-${it.id}", "release_name" to releaseName(it), "language" to it.lang, "download_url" to fileUrl(it), "quality" to it.quality) }
        return json(200, if (api == "subdl") mapOf("status" to true, "subtitles" to found) else mapOf("data" to found))
    }

    // The backend's sub/custom/upload.php (multipart subtitle_file, tmdb_id, type) answers {url} on the backend host,
    // where sub/custom/<name> then serves the file.
    fun customSubtitle(r: StubRequest): StubReply {
        val path = r.path.substringBefore("?")
        if (path != "sub/custom/upload.php") return customSubs[path]?.let { StubReply(200, it, "text/plain; charset=utf-8") } ?: StubReply(404, "Not found", "text/plain")
        val file = r.params["subtitle_file"]
        val tmdbId = r.params["tmdb_id"]
        if (r.method != "POST" || file.isNullOrBlank() || tmdbId.isNullOrBlank()) return json(400, mapOf("error" to "subtitle_file and tmdb_id are required"))
        val name = "${r.params["type"] ?: "movie"}_${tmdbId}_${customSubs.size + 1}." + if (file.trimStart().startsWith("WEBVTT")) "vtt" else "srt"
        customSubs["sub/custom/$name"] = file
        return json(200, mapOf("url" to "https://${r.host}/sub/custom/$name"))
    }
}
