// Stand-ins for the playback side: the subtitle host and the embed hosts of the built-in servers.
package com.lanrelin.plus.stubs

import java.util.concurrent.CopyOnWriteArrayList

class PlaybackStub {
    companion object {
        const val SUBS_HOST = "www.subs-host.example"
        // Embed hosts of ServerLoader's built-in list (movie and tv pages).
        val EMBED_HOSTS = listOf("stream-site.example", "vidsrc.sh", "www.vidsrc.sh", "player.videasy.ws", "vidlink.pro")
        val HOSTS = listOf(SUBS_HOST) + EMBED_HOSTS
        private val LANGUAGES = setOf("english", "french", "spanish")
    }

    private val titles = StubServers.data("titles.json").getAsJsonArray("titles").map { it.asJsonObject }

    /** Every request these hosts answered, as "host/path?query", oldest first. */
    val received = CopyOnWriteArrayList<String>()

    fun handle(r: StubRequest): StubReply {
        received += "${r.host}/${r.path}" + r.params.entries.joinToString("&", prefix = "?") { "${it.key}=${it.value}" }
        return if (r.host == SUBS_HOST) subtitles(r) else embed(r)
    }

    private fun vtt(body: String) = StubReply(200, body, "text/vtt; charset=utf-8")

    // sub/api.php: a WebVTT file for a known title in a supported language, cue times moved by offset_ms.
    private fun subtitles(r: StubRequest): StubReply {
        if (r.path.substringBefore("?") != "sub/api.php") return StubReply(404, "Not found", "text/plain")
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
}
