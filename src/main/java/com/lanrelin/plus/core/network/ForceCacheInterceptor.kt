package com.lanrelin.plus.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that rewrites successful GET responses from a small set of
 * metadata/catalog hosts to `max-age=1800, stale-while-revalidate=86400`, allowing
 * OkHttp to serve them from cache within 30 minutes without hitting the network.
 * Responses from any other host are left untouched.
 */
internal object ForceCacheInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // The request always goes to the chain first; the host, method and status checks below
        // only decide whether the response's headers are rewritten.
        val resp = chain.proceed(req)
        val host = req.url.host
        val isCacheableMetadataHost =
            host == "api.themoviedb.org" ||
            host == "metadata-vault.example" ||
            host == "v3-cinemeta.strem.io"
        // Non-GET requests, other hosts and unsuccessful responses pass through unchanged, so
        // error responses never get the forced cache lifetime.
        if (req.method != "GET" || !isCacheableMetadataHost || !resp.isSuccessful) {
            return resp
        }
        // These headers are dropped so they cannot shorten or override the forced max-age; a
        // leftover Age value would count against the 1800 s.
        return resp.newBuilder()
            .removeHeader("Pragma")
            .removeHeader("Age")
            .removeHeader("Expires")
            // 1800 s (30 min) fresh window before revalidation;
            // 24 h stale-while-revalidate window.
            .header("Cache-Control", "public, max-age=1800, stale-while-revalidate=86400")
            .build()
    }
}
