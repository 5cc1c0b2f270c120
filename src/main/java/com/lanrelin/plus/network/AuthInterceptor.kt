package com.lanrelin.plus.network

import com.lanrelin.plus.data.ApiClient
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds a Bearer header when a token is available and none is set yet.
 * Never adds Authorization for TMDb or Jikan hosts.
 */
class AuthInterceptor : Interceptor {
    /**
     * Reads ApiClient.token on every request, so a new token applies without rebuilding the shared
     * client.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val host = original.url.host.lowercase()
        val skipTokenForForeignHost = host.contains("themoviedb.org") || host.contains("jikan.moe")
        if (skipTokenForForeignHost || original.header("Authorization") != null) {
            return chain.proceed(original)
        }

        val authToken = ApiClient.token?.takeIf { it.isNotBlank() }
        val requestBuilder = original.newBuilder()

        // With a null or blank token the request still goes out, just without the header.
        if (!authToken.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $authToken")
        }

        return chain.proceed(requestBuilder.build())
    }
}
