// Stand-ins for the debrid services (Real-Debrid, AllDebrid, TorBox: accounts by API key, links and
// magnets unrestricted per request) and for the extractor hosts (StreamTape and Filemoon embed pages,
// their video link, Filemoon's HLS playlists), each reply built from the request.
package com.lanrelin.plus.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

object InfraStub {
    const val REAL_DEBRID = "api.real-debrid.com"
    const val ALL_DEBRID = "api.alldebrid.com"
    const val TORBOX = "api.torbox.app"
    const val STREAMTAPE = "streamtape.com"
    const val FILEMOON = "filemoon.sx"
    const val FILEMOON_CDN = "be2.filemoon-cdn.example"
    val HOSTS = listOf(REAL_DEBRID, ALL_DEBRID, TORBOX, STREAMTAPE, FILEMOON, FILEMOON_CDN)

    /** One account per provider and key; premium while premiumDays > 0. */
    private class Account(val provider: String, val key: String, val name: String, val premiumDays: Int)

    private val ACCOUNTS = listOf(
        Account(REAL_DEBRID, "rd-key-premium", "rdviewer", 30), Account(REAL_DEBRID, "rd-key-free", "rdfree", 0),
        Account(ALL_DEBRID, "ad-key-premium", "adviewer", 12), Account(TORBOX, "tb-key-premium", "tbviewer", 90),
    )

    private class Torrent(val id: String, val hash: String, var selected: Boolean = false)
    /**
     * Torrents live in one map shared by every key and are found by id alone, whereas Real-Debrid
     * shows each user only their own torrents.
     */
    private val torrents = ConcurrentHashMap<String, Torrent>()

    private fun hash(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun account(host: String, key: String?) = ACCOUNTS.firstOrNull { it.provider == host && it.key == key }
    private fun email(a: Account) = "${a.name}@mail.example"

    fun handle(r: StubRequest): StubReply = when (r.host) {
        REAL_DEBRID -> realDebrid(r)
        ALL_DEBRID -> allDebrid(r)
        TORBOX -> torBox(r)
        STREAMTAPE -> streamTape(r)
        FILEMOON -> filemoon(r)
        else -> filemoonCdn(r)
    }

    private fun realDebrid(r: StubRequest): StubReply {
        val a = account(REAL_DEBRID, r.bearer) ?: return json(401, mapOf("error" to "bad_token", "error_code" to 8))
        val path = r.path.removePrefix("rest/1.0/").substringBefore('?')
        val premium = a.premiumDays > 0
        return when {
            // Points are ten per premium day, so the 30-day key shows 300. The id is taken from
            // the SHA-1 of the key, not from a stored account.
            path == "user" -> json(200, mapOf("id" to hash(a.key).take(6).toLong(16), "username" to a.name, "email" to email(a),
                "points" to a.premiumDays * 10, "type" to if (premium) "premium" else "free",
                "expiration" to if (premium) Instant.now().plusSeconds(a.premiumDays * 86_400L).toString() else null))
            !premium -> json(403, mapOf("error" to "permission_denied", "error_code" to 9))
            path == "torrents/addMagnet" -> {
                val btih = Regex("btih:([0-9a-fA-F]{32,40})").find(r.params["magnet"].orEmpty())?.groupValues?.get(1)?.lowercase()
                    ?: return json(400, mapOf("error" to "wrong_parameter", "error_code" to 2))
                val id = hash(a.key + btih).take(13).uppercase()
                torrents[id] = Torrent(id, btih)
                json(201, mapOf("id" to id, "uri" to "https://$REAL_DEBRID/rest/1.0/torrents/info/$id"))
            }
            path.startsWith("torrents/selectFiles/") -> torrents[path.substringAfterLast('/')]?.let { it.selected = r.params["files"] != null; StubReply(204, "") }
                ?: json(404, mapOf("error" to "unknown_ressource", "error_code" to 7))
            // Selecting files, with any files value, makes the torrent downloaded at once, with
            // one link. Real-Debrid also reports queued and downloading states in between, which
            // this stub never gives.
            path.startsWith("torrents/info/") -> torrents[path.substringAfterLast('/')]?.let { t ->
                json(200, mapOf("id" to t.id, "hash" to t.hash, "filename" to "Torrent.${t.hash.take(8)}.mkv",
                    "status" to if (t.selected) "downloaded" else "waiting_files_selection",
                    "links" to if (t.selected) listOf("https://real-debrid.com/d/${t.id}") else emptyList()))
            } ?: json(404, mapOf("error" to "unknown_ressource", "error_code" to 7))
            path == "unrestrict/link" -> {
                val link = r.params["link"].orEmpty()
                val host = link.substringAfter("://", "").substringBefore('/')
                if (host.isEmpty()) return json(400, mapOf("error" to "wrong_parameter", "error_code" to 2))
                // Any link that has a host is unrestricted here, and its size is made up from the
                // link's hash. Real-Debrid refuses hosts it does not support and reports the
                // file's actual size.
                val torrent = torrents[link.substringAfterLast('/')]?.takeIf { host == "real-debrid.com" }
                val filename = torrent?.let { "Torrent.${it.hash.take(8)}.mkv" } ?: link.substringAfterLast('/').ifEmpty { "file" }
                val id = hash(link).take(13).uppercase()
                json(200, mapOf("id" to id, "filename" to filename, "filesize" to hash(link).take(7).toLong(16), "link" to link,
                    "host" to host.removePrefix("www."), "chunks" to 16, "streamable" to 1,
                    "download" to "https://download.real-debrid.com/d/$id/$filename"))
            }
            else -> json(404, mapOf("error" to "unknown_ressource", "error_code" to 7))
        }
    }

    private fun allDebrid(r: StubRequest): StubReply {
        // A missing agent, like any other path, gets a bare 404 with status error here. AllDebrid
        // answers a missing agent with an error code of its own.
        if (r.path.substringBefore('?') != "v4/user" || r.params["agent"].isNullOrEmpty()) return json(404, mapOf("status" to "error"))
        val a = account(ALL_DEBRID, r.params["apikey"])
            ?: return json(200, mapOf("status" to "error", "error" to mapOf("code" to "AUTH_BAD_APIKEY", "message" to "The auth apikey is invalid")))
        return json(200, mapOf("status" to "success", "data" to mapOf("user" to mapOf("username" to a.name, "email" to email(a),
            "isPremium" to (a.premiumDays > 0), "premiumUntil" to Instant.now().epochSecond + a.premiumDays * 86_400L))))
    }

    private fun torBox(r: StubRequest): StubReply {
        val a = account(TORBOX, r.bearer)
        // Any path other than v1/api/user/me gives the bad-token 401 here, even with a valid key.
        // TorBox serves its other endpoints to a valid key.
        if (r.path.substringBefore('?') != "v1/api/user/me" || a == null)
            return json(401, mapOf("success" to false, "error" to "BAD_TOKEN", "detail" to "Invalid API token.", "data" to null))
        return json(200, mapOf("success" to true, "data" to mapOf("email" to email(a), "plan" to if (a.premiumDays > 0) 2 else 0,
            "customer" to "cus_${hash(a.key).take(10)}")))
    }

    // StreamTape: the page cuts the token out of a longer string, as the real site does; the link is signed by id and expiry.
    private fun streamTape(r: StubRequest): StubReply {
        val path = r.path.substringBefore('?')
        return when {
            path.startsWith("e/") -> {
                val id = path.removePrefix("e/").substringBefore('/')
                val expires = Instant.now().epochSecond + 3600
                StubReply(200, "<html><body><div id=\"robotlink\" style=\"display:none\"></div><script>" +
                    "document.getElementById('robotlink').innerHTML = '//$STREAMTAPE/get_video?id=$id&expires=$expires&ip=127.0.0.1&token=' + " +
                    "('xcd${hash("$id:$expires").take(12)}').substring(1).substring(2);</script></body></html>", "text/html; charset=utf-8")
            }
            path == "get_video" -> {
                val id = r.params["id"].orEmpty()
                // The video is only a few bytes that begin an MP4 ftyp box followed by the id, not
                // a playable file as StreamTape serves.
                if (r.params["token"] != hash("$id:${r.params["expires"]}").take(12)) StubReply(403, "", "text/plain")
                else StubReply(200, "", "video/mp4", bytes = "\u0000\u0000\u0000\u0018ftypmp42$id".toByteArray())
            }
            else -> StubReply(404, "", "text/plain")
        }
    }

    // Filemoon: the player set-up is packed the way the real pages are (p,a,c,k,e,d with base-36 word indices).
    private fun filemoon(r: StubRequest): StubReply {
        val id = r.path.substringBefore('?').removePrefix("e/").substringBefore('/').ifEmpty { return StubReply(404, "", "text/plain") }
        val script = "jwplayer(\"vplayer\").setup({sources:[{file:\"https://$FILEMOON_CDN/hls2/$id/master.m3u8?t=${hash(id).take(16)}\"}],image:\"\"});"
        val words = Regex("""\b\w+\b""").findAll(script).map { it.value }.distinct().toList()
        val payload = Regex("""\b\w+\b""").replace(script) { words.indexOf(it.value).toString(36) }
        return StubReply(200, "<html><body><div id=\"vplayer\"></div><script>eval(function(p,a,c,k,e,d){while(c--)if(k[c])" +
            "p=p.replace(new RegExp('\\\\b'+c.toString(a)+'\\\\b','g'),k[c]);return p}('$payload',36,${words.size},'${words.joinToString("|")}'.split('|'),0,{}))" +
            "</script></body></html>", "text/html; charset=utf-8")
    }

    // The CDN: a master playlist of three renditions (not in bandwidth order), their media playlists and segments.
    private fun filemoonCdn(r: StubRequest): StubReply {
        val parts = r.path.substringBefore('?').split('/')
        val id = parts.getOrNull(1) ?: ""
        if (parts.firstOrNull() != "hls2" || (parts.last() == "master.m3u8" && r.params["t"] != hash(id).take(16))) return StubReply(403, "", "text/plain")
        val file = parts.last()
        return when {
            file == "master.m3u8" -> StubReply(200, "#EXTM3U\n" + listOf(720 to 2_500_000, 360 to 800_000, 1080 to 5_000_000).joinToString("") { (h, bw) ->
                "#EXT-X-STREAM-INF:BANDWIDTH=$bw,RESOLUTION=${h * 16 / 9}x$h\nindex_$h.m3u8\n" }, "application/vnd.apple.mpegurl")
            file.startsWith("index_") -> StubReply(200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n" +
                (0 until 3).joinToString("") { "#EXTINF:6.0,\nseg_${file.removePrefix("index_").substringBefore('.')}_$it.ts\n" } + "#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
            // Each segment is four 188-byte packets that hold only the 0x47 sync byte and no
            // picture, unlike the video that Filemoon's CDN serves.
            file.endsWith(".ts") -> StubReply(200, "", "video/mp2t", bytes = ByteArray(188 * 4) { if (it % 188 == 0) 0x47 else 0 })
            else -> StubReply(404, "", "text/plain")
        }
    }
}
