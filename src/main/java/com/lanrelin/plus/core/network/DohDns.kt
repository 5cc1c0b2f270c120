package com.lanrelin.plus.core.network

import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.io.use
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONObject

/**
 * OkHttp [Dns] implementation that resolves via DNS-over-HTTPS (DoH) by racing Cloudflare
 * (1.1.1.1, 1.0.0.1) and Google DNS (8.8.8.8) in parallel, and finally falls back to the system resolver.
 *
 * Results are cached in-memory for 15 minutes.
 *
 * Note: This resolver uses a lightweight bootstrap OkHttpClient without custom DNS
 * to avoid recursion. Calls to a literal IPv4 host like https://1.1.1.1/... work without DNS.
 */
class DohDns(
    private val timeoutSeconds: Long = 3,
) : Dns {

    companion object {
        // Daemon executor to run DoH queries asynchronously
        private val dohExecutor: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "doh-dns-worker").apply { isDaemon = true }
        }

        /**
         * Singleton DoH DNS instance to be shared across all network clients.
         */
        val DEFAULT: DohDns = DohDns()

        /**
         * Shared connection pool for all OkHttp clients to enable cross-client connection reuse.
         */
        val defaultPool = ConnectionPool(
            maxIdleConnections = 16,
            keepAliveDuration = 5, // minutes
            TimeUnit.MINUTES,
        )

        /**
         * Shared dispatcher for request scheduling and backpressure.
         */
        val defaultDispatcher = Dispatcher().apply {
            maxRequests = 128
            maxRequestsPerHost = 32
        }

        /**
         * Shared base OkHttpClient with DoH DNS, connection pool, and sensible timeouts.
         *
         * Configuration:
         * - DNS: DoH (Cloudflare/Google/System fallback)
         * - Connection Pool: Shared across all clients for connection reuse
         * - Dispatcher: High limits to reduce per-host contention
         * - Timeouts: 15s connect, 25s read
         * - HTTP Version: HTTP/2 preferred, HTTP/1.1 fallback for compatibility
         * - Redirects: Always follow
         * - SSL Redirects: Always follow
         * - Retry on Failure: Enabled
         */
        val sharedBaseClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .dns(DEFAULT)
                .addInterceptor(com.lanrelin.plus.data.StubInterceptor)
                .eventListener(BandwidthEstimator.Default.eventListener)
                .connectionPool(defaultPool)
                .dispatcher(defaultDispatcher)
                .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
        }

        @Volatile
        private var cachedClient: OkHttpClient? = null

        /**
         * Initializes the centralized OkHttp disk cache and builds the metadata client.
         */
        fun initHttpCache(cacheDirectory: File, maxSizeBytes: Long = 50L * 1024 * 1024) {
            if (cachedClient != null) return
            synchronized(this) {
                if (cachedClient != null) return
                runCatching {
                    val httpCacheDir = File(cacheDirectory, "http_cache")
                    if (!httpCacheDir.exists()) {
                        httpCacheDir.mkdirs()
                    }
                    val cache = Cache(httpCacheDir, maxSizeBytes)
                    cachedClient = sharedBaseClient.newBuilder()
                        .cache(cache)
                        .addNetworkInterceptor(ForceCacheInterceptor)
                        .build()
                }
            }
        }

        /**
         * Evicts the disk cache of the metadata client.
         */
        fun evictHttpCache() {
            runCatching {
                cachedClient?.cache?.evictAll()
            }
        }

        /** OkHttp client with disk cache and ForceCacheInterceptor, or the shared base client if no cache was set up. */
        val metadataClient: OkHttpClient
            get() = cachedClient ?: sharedBaseClient

        /**
         * Creates an OkHttpClient with the given timeouts and DNS resolver.
         */
        fun createOkHttpClient(
            connectTimeoutSeconds: Long = 30,
            readTimeoutSeconds: Long = 45,
            dns: Dns = DEFAULT,
        ): OkHttpClient = OkHttpClient.Builder()
            .dns(dns)
            .addInterceptor(com.lanrelin.plus.data.StubInterceptor)
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }
    // Simple bootstrap client to avoid recursive DNS lookups for IP-literal URLs
    private val bootstrapClient: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply {
            maxRequests = 32
            maxRequestsPerHost = 12
        })
        .connectionPool(ConnectionPool(6, 5, TimeUnit.MINUTES))
        .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private data class CacheEntry(val addresses: List<InetAddress>, val expiresAtMs: Long)
    private val cache = ConcurrentHashMap<String, CacheEntry>()
    
    /**
     * In-flight resolutions map to prevent Cache Stampede.
     * When multiple concurrent threads call lookup() for the same host, only one thread
     * performs the actual DoH probe. Others wait for the result.
     */
    private val inFlight = ConcurrentHashMap<String, CompletableFuture<List<InetAddress>>>()

    private val ipv4Pattern = Pattern.compile(
        "\\b(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}\\b"
    )

    override fun lookup(hostname: String): List<InetAddress> {
        val host = hostname.trim()

        // Quick passthrough for local hosts
        if (host.equals("localhost", ignoreCase = true) || host == "" || host == "::1" || host == "[::1]") {
            return listOf(InetAddress.getByName(host.removeSurrounding("[", "]")))
        }

        // If already an IP literal, return immediately
        if (ipv4Pattern.matcher(host).matches()) {
            return listOf(InetAddress.getByName(host))
        }

        // DoH endpoints themselves are resolved locally to avoid recursive DoH lookups (bootstrapping).
        if (host == "1.1.1.1" || host == "cloudflare-dns.com") {
            return listOf(InetAddress.getByAddress(host, byteArrayOf(1, 1, 1, 1)))
        }
        if (host == "1.0.0.1") {
            return listOf(InetAddress.getByAddress(host, byteArrayOf(1, 0, 0, 1)))
        }
        if (host == "8.8.8.8" || host == "dns.google") {
            return listOf(InetAddress.getByAddress(host, byteArrayOf(8, 8, 8, 8)))
        }
        if (host == "8.8.4.4") {
            return listOf(InetAddress.getByAddress(host, byteArrayOf(8, 8, 4, 4)))
        }

        // Check in-memory cache first
        val cached = cache[host]
        val now = System.currentTimeMillis()
        if (cached != null && cached.expiresAtMs > now) {
            return cached.addresses
        }

        // Deduplicate concurrent requests for the same host using CompletableFuture
        val myFuture = CompletableFuture<List<InetAddress>>()
        val existingFuture = inFlight.putIfAbsent(host, myFuture)
        if (existingFuture != null) {
            // Someone else is already resolving this host — wait for their result
            try {
                // await synchronously with a safety cap so we never block indefinitely
                val result = existingFuture.get(timeoutSeconds + 2, TimeUnit.SECONDS)
                if (result.isNotEmpty()) return result
                // If they failed, fall through to check cache (which may have old valid addresses) or proceed to bootstrap ourselves
                if (cached != null && cached.addresses.isNotEmpty()) return cached.addresses
            } catch (_: Exception) {
                // Timeout or failure — just fall through to check cache
                if (cached != null && cached.addresses.isNotEmpty()) return cached.addresses
            }
        }

        // Fire parallel DoH queries and wait for the first successful response.
        val result = try {
            val addresses = raceDoh(host, timeoutSeconds)

            val resolved = if (addresses.isNotEmpty()) {
                addresses
            } else {
                // DoH failed — try System DNS as fallback
                try {
                    Dns.SYSTEM.lookup(host)
                } catch (e: Exception) {
                    if (cached != null && cached.addresses.isNotEmpty()) {
                        cached.addresses
                    } else {
                        // Notify waiting threads before giving up
                        myFuture.complete(emptyList())
                        throw UnknownHostException("Unable to resolve host '$host' via DoH or System DNS: ${e.message}")
                    }
                }
            }

            // Update cache with TTL of 15 minutes
            if (resolved.isNotEmpty()) {
                cache[host] = CacheEntry(resolved, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15))
            }
            
            // Complete the future (notifies waiting threads)
            myFuture.complete(resolved)
            resolved
        } catch (throwable: Throwable) {
            if (throwable is UnknownHostException) {
                throw throwable
            }
            // Notify waiters with an empty result
            myFuture.complete(emptyList())
            // If exhausted or errored, fall back on stale cache if available to avoid total failure
            if (cached != null && cached.addresses.isNotEmpty()) {
                cached.addresses
            } else {
                throw UnknownHostException("Unable to resolve host '$host': ${throwable.message}")
            }
        } finally {
            // Always remove the host from the in-flight map when we finish!
            inFlight.remove(host, myFuture)
        }

        return result
    }

    /**
     * Fires queries to all 3 DoH endpoints (Cloudflare primary, Google, Cloudflare secondary)
     * in parallel. As soon as one returns A records, the other calls are cancelled.
     */
    private fun raceDoh(hostname: String, timeoutSec: Long): List<InetAddress> {
        val calls = java.util.concurrent.ConcurrentLinkedQueue<okhttp3.Call>()

        val tasks = listOf(
            java.util.concurrent.Callable { queryCloudflare(hostname, calls) },
            java.util.concurrent.Callable { queryGoogle(hostname, calls) },
            java.util.concurrent.Callable { queryCloudflareSecondary(hostname, calls) },
        )

        val executor = dohExecutor
        val completionService = java.util.concurrent.ExecutorCompletionService<List<InetAddress>>(executor)
        val futures = ArrayList<java.util.concurrent.Future<List<InetAddress>>>()
        for (task in tasks) {
            futures.add(completionService.submit(task))
        }

        // Harvest futures as they complete
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSec)
        var resultsReceived = 0
        while (resultsReceived < tasks.size) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) break
            try {
                val future = completionService.poll(remaining, TimeUnit.MILLISECONDS) ?: break
                resultsReceived++
                val addresses = try {
                    future.get()
                } catch (_: Exception) {
                    emptyList<InetAddress>()
                }
                if (addresses.isNotEmpty()) {
                    // Cancel remaining in-flight DoH calls
                    for (c in calls) runCatching { c.cancel() }
                    for (f in futures) f.cancel(true)
                    return addresses
                }
            } catch (_: Exception) {
                break
            }
        }

        // Cancel any leftover calls
        for (c in calls) runCatching { c.cancel() }
        for (f in futures) f.cancel(true)
        return emptyList()
    }

    /** Queries Cloudflare DoH primary endpoint (1.1.1.1) for A records. */
    private fun queryCloudflare(hostname: String, calls: java.util.concurrent.ConcurrentLinkedQueue<okhttp3.Call>): List<InetAddress> {
        val url = com.lanrelin.plus.data.stubUrl("https://1.1.1.1/dns-query?name=$hostname&type=A")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/dns-json")
            .build()
        return executeDohRequest(request, hostname, calls)
    }

    /** Queries Cloudflare DoH secondary endpoint (1.0.0.1) for A records. */
    private fun queryCloudflareSecondary(hostname: String, calls: java.util.concurrent.ConcurrentLinkedQueue<okhttp3.Call>): List<InetAddress> {
        val url = com.lanrelin.plus.data.stubUrl("https://1.0.0.1/dns-query?name=$hostname&type=A")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/dns-json")
            .build()
        return executeDohRequest(request, hostname, calls)
    }

    /** Queries Google DNS-over-HTTPS endpoint (8.8.8.8) for A records. */
    private fun queryGoogle(hostname: String, calls: java.util.concurrent.ConcurrentLinkedQueue<okhttp3.Call>): List<InetAddress> {
        val url = com.lanrelin.plus.data.stubUrl("https://8.8.8.8/resolve?name=$hostname&type=A")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
        return executeDohRequest(request, hostname, calls)
    }

    private fun executeDohRequest(
        request: Request,
        hostname: String,
        calls: java.util.concurrent.ConcurrentLinkedQueue<okhttp3.Call>,
    ): List<InetAddress> {
        val call = bootstrapClient.newCall(request)
        calls.add(call)
        try {
            val response = call.execute()
            response.use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val bodyStr = resp.body?.string() ?: return emptyList()
                return parseDnsJson(bodyStr, hostname)
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    internal fun parseDnsJson(jsonStr: String, hostname: String): List<InetAddress> {
        return try {
            val root = JSONObject(jsonStr)
            val status = root.optInt("Status", -1)
            // Status 0 means NoError. 2 means ServFail.
            if (status != 0) return emptyList()

            val answerArray = root.optJSONArray("Answer") ?: return emptyList()
            val addresses = mutableListOf<InetAddress>()
            for (i in 0 until answerArray.length()) {
                val answer = answerArray.optJSONObject(i) ?: continue
                val type = answer.optInt("type", -1)
                // type 1 is A record in DNS
                if (type == 1) {
                    val ip = answer.optString("data", "")
                    if (ipv4Pattern.matcher(ip).matches()) {
                        try {
                            // Create an IPv4 InetAddress with the correct hostname mapping for SNI
                            val bytes = InetAddress.getByName(ip).address
                            val inetAddress = InetAddress.getByAddress(hostname, bytes)
                            addresses.add(inetAddress)
                        } catch (_: Exception) {
                            // ignore malformed IP
                        }
                    }
                }
            }
            addresses
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Prefetch DNS results in a background thread to speed up subsequent requests.
     */
    fun prefetch(vararg hosts: String) {
        for (host in hosts) {
            dohExecutor.execute {
                runCatching { lookup(host) }
            }
        }
    }
}
