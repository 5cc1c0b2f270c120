/*
 * Sends one HTTP request to the backend picked by DomainManager and wraps status and body in
 * ApiResult. Each pass builds the URL, writes a JSON body for POST, PUT and DELETE, reads the
 * reply and rotates the domain on a 5xx, an HTML reply or an exception until the last pass. It
 * shares ApiClient.memoryCache, token and onUnauthorizedAccess, and successful GETs are cached for
 * reuse when the final pass throws.
 */
package com.lanrelin.plus.data

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal suspend fun requestRawBody(
    endpoint: String,
    method: String,
    params: Map<String, Any>?,
    isProtected: Boolean,
    bypassCache: Boolean = false,
    bodyArg: String? = null
): ApiResult {
    // Retry once per backend domain, rotating on failure
    var lastResult: ApiResult = ApiResult(-1, null)
    // With three domains, attempts 0 and 1 may rotate and attempt 2 returns whatever it gets; an
    // empty domain list skips the loop and returns the code -1 result.
    val maxRetries = DomainManager.backendDomains.size
    // Endpoints containing "comment" are never cached nor served from cache.
    val skipCache = bypassCache || endpoint.contains("comment")

    if (method != "GET" || skipCache) {
        // Writes and uncached reads evict every cached key containing this endpoint or "comment",
        // so later GETs refetch instead of reusing stale data.
        ApiClient.memoryCache.keys.removeAll { it.contains(endpoint) || it.contains("comment") }
    }

    for (attempt in 0 until maxRetries) {
        val baseUrl = DomainManager.buildBackendUrl(endpoint)
        val requestUrl = if (method == "GET" && params != null) {
            // Values are URL-encoded but keys are not; for example {q: "a b"} becomes q=a+b,
            // joined with & when the base URL already has a query.
            val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
            val separator = if (baseUrl.contains("?")) "&" else "?"
            "$baseUrl$separator$query"
        } else baseUrl

        var connection: HttpURLConnection? = null
        try {
            connection = URL(requestUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 12000
            connection.requestMethod = method
            connection.doInput = true

            // No cache headers
            if (skipCache) {
                connection.useCaches = false
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                connection.setRequestProperty("Pragma", "no-cache")
            }

            // Si es una ruta protegida y tenemos token en memoria, paralo por defecto (Bearer)
            if (isProtected && ApiClient.token != null) {
                connection.setRequestProperty("Authorization", "Bearer ${ApiClient.token}")
            }

            // bodyArg is written verbatim when given, otherwise params are serialised by Gson;
            // with neither, an empty body is sent.
            if (method == "POST" || method == "PUT" || method == "DELETE") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val writer = OutputStreamWriter(connection.outputStream, Charsets.UTF_8)
                if (bodyArg != null) {
                    writer.write(bodyArg)
                } else if (params != null) {
                    writer.write(ApiClient.gson.toJson(params))
                }
                writer.close()
            }

            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // A missing stream gives an empty body instead of an exception.
            val response = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() } } ?: ""
            if (endpoint.contains("comment")) {
                Log.d("Comments", "REQ: method=$method url=$requestUrl params=$params")
                Log.d("Comments", "RESP: code=$code body=$response")
            } else {
                Log.d("ApiClient", "Response from $endpoint ($method) [Attempt $attempt]: code=$code body=$response")
            }

            // Rotate on server errors or HTML responses
            val isHtml = response.trim().startsWith("<") || response.trim().startsWith("<!DOCTYPE")
            // On the last attempt a 5xx or HTML reply is not retried and is returned as the
            // result.
            if ((code in 500..599 || isHtml) && attempt < maxRetries - 1) {
                DomainManager.rotateBackendDomain()
                continue
            }

            // Only a 401 from the protected token check fires the unauthorized callback; other
            // 401s are simply returned.
            if (code == 401 && isProtected && endpoint.contains("verify_token.php")) {
                ApiClient.onUnauthorizedAccess?.invoke()
            }

            // A clean 2xx sends DomainManager back to its primary domain for later requests.
            if (code in 200..299 && !isHtml) {
                DomainManager.resetToPrimary()
            }
            lastResult = ApiResult(code, response)
            // The key is the full request URL with its query, stored with the current time; this
            // method never reads that timestamp.
            val shouldCache = method == "GET" && lastResult.isSuccess && !skipCache
            if (shouldCache) {
                ApiClient.memoryCache[requestUrl] = Pair(lastResult, System.currentTimeMillis())
            }
            return lastResult
        } catch (e: Exception) {
            Log.e("ApiClient", "Error in request to $endpoint ($method) [Attempt $attempt]", e)
            // Exceptions before the last attempt rotate and retry without keeping any result.
            if (attempt < maxRetries - 1) {
                DomainManager.rotateBackendDomain()
            } else {
                // Intentar cach de memoria si fall en el ltimo intento
                if (method == "GET" && !skipCache) {
                    // The cached copy is served whatever its age.
                    val cached = ApiClient.memoryCache[requestUrl]
                    if (cached != null) {
                        Log.d("ApiClient", "Returning cached response for $requestUrl")
                        return cached.first
                    }
                }
            }
        } finally {
            connection?.disconnect()
        }
    }
    // Reached only when the last attempt threw with no cached copy, or there were no domains,
    // giving code -1 and a null body.
    return lastResult
}
