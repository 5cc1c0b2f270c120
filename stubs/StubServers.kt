// Starts the stand-ins for the app's outside servers: one JDK HttpServer on a free loopback port,
// routing on the first path segment (the original host, see com.lanrelin.plus.data.stubUrl).
package com.lanrelin.plus.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanrelin.plus.data.STUBS_PROPERTY
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** One request as a stand-in sees it: [path] is what follows the host segment, without a leading slash. */
class StubRequest(
    val method: String,
    val host: String,
    val path: String,
    val params: Map<String, String>,
    val headers: Map<String, String>,
    /** The request's body as sent (a multipart file part's bytes are read from here). */
    val body: ByteArray = ByteArray(0),
) {
    val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
}

class StubReply(val code: Int, val body: String, val type: String = "application/json; charset=utf-8", val bytes: ByteArray? = null, val headers: Map<String, String> = emptyMap())

val stubGson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

fun json(code: Int, value: Any?) = StubReply(code, stubGson.toJson(value))

object StubServers {
    val backend = BackendStub()
    private val tmdb = TmdbStub()
    val shortDrama = ShortDramaStub()
    val sports = SportsStub()
    val playback by lazy { PlaybackStub() }
    private val routes: Map<String, (StubRequest) -> StubReply> =
        BackendStub.HOSTS.associateWith<String, (StubRequest) -> StubReply> { backend::handle } + ("api.themoviedb.org" to tmdb::handle) +
            ShortDramaStub.HOSTS.associateWith { shortDrama::handle } +
            (LiveTvStub.IPTV_HOST to LiveTvStub::iptv) + (LiveTvStub.STREAM_HOST to LiveTvStub::stream) +
            listOf("www.streamhub.example", "www.scorebat.com", "news.streamhub.example", "video.streamhub.example").associateWith { sports::handle } +
            ("query.wikidata.org" to DiscoveryStub::wikidata) + ("www.youtube.com" to DiscoveryStub::youtube) +
            PlaybackStub.HOSTS.associateWith { { r: StubRequest -> playback.handle(r) } } +
            (ImdbStub.SUGGESTION_HOST to ImdbStub::suggestion) + (ImdbStub.BACKEND_HOST to ImdbStub::backend) +
            (AnimeStub.HOST to AnimeStub::handle) +
            listOf(RewardsStub.SPONSOR_HOST, "www.app.example").associateWith { backend.rewards::handleSponsorHost } +
            ("ads.streamapp.example" to backend::adHost) +
            (BrowserStub.HOST to BrowserStub::handle) +
            InfraStub.HOSTS.associateWith { InfraStub::handle } +
            UpdatesStub.HOSTS.associateWith { UpdatesStub::handle } +
            ImageStub.HOSTS.associateWith { ImageStub::handle } + (DiscoveryStub.VIDEO_HOST to DiscoveryStub::video)

    /**
     * Starts the stand-ins once per JVM, sets the `lanrelin.stubs` property to their base and returns it.
     * When the property is already set, that base is kept and returned.
     */
    @Synchronized
    fun start(): String {
        System.getProperty(STUBS_PROPERTY)?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            try { reply(exchange, route(exchange)) } finally { exchange.close() }
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty(STUBS_PROPERTY, base)
        return base
    }

    private fun route(exchange: HttpExchange): StubReply {
        val segments = exchange.requestURI.rawPath.removePrefix("/").split("/", limit = 2)
        val host = segments[0].lowercase()
        // Routing goes by the first path segment, not the Host header, so a host with no entry
        // gets this 404 JSON body here rather than reaching any server.
        val handler = routes[host] ?: return json(404, mapOf("error" to "no stand-in for host '$host'"))
        val params = LinkedHashMap<String, String>()
        decodeForm(exchange.requestURI.rawQuery, params)
        val raw = exchange.requestBody.readBytes()
        val body = raw.toString(Charsets.UTF_8)
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (body.isNotBlank()) {
            if (type.contains("json") || body.trimStart().startsWith("{")) {
                runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()?.entrySet()?.forEach { (k, v) ->
                    params[k] = if (v.isJsonPrimitive) v.asString else if (v.isJsonNull) "" else v.toString()
                }
            } else if (type.contains("x-www-form-urlencoded")) decodeForm(body, params)
            else if (type.contains("multipart/form-data")) {
                // A part may carry a file name and its own headers (OkHttp sends Content-Length) before the value.
                Regex("name=\"([^\"]+)\"[^\r]*\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL).findAll(body).forEach { params[it.groupValues[1]] = it.groupValues[2] }
            }
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
        val request = StubRequest(exchange.requestMethod.uppercase(), host, segments.getOrElse(1) { "" }, params, headers, raw)
        return try {
            handler(request)
        } catch (e: Exception) {
            // A handler's exception is answered as a 500 carrying the exception's message.
            json(500, mapOf("error" to (e.message ?: e.toString())))
        }
    }

    private fun decodeForm(raw: String?, into: MutableMap<String, String>) {
        raw?.split("&")?.filter { it.isNotEmpty() }?.forEach { pair ->
            val key = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
            into[key] = URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
        }
    }

    private fun reply(exchange: HttpExchange, reply: StubReply) {
        val bytes = reply.bytes ?: reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        val head = exchange.requestMethod.equals("HEAD", true)
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty() || head) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && !head) exchange.responseBody.use { it.write(bytes) }
    }

    /** Reads a data file of stubs/ (copied to the test class path under stubs/). */
    fun data(name: String): JsonObject =
        StubServers::class.java.getResourceAsStream("/stubs/$name")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
}
