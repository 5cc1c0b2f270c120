package com.lanrelin.plus.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The one setting that points every outside host at the stand-ins of stubs/: the JVM system
 * property `lanrelin.stubs`, holding a base such as `http://127.0.0.1:PORT`. Unset, every URL
 * stays as the code writes it. Set, the host becomes the first path segment under that base:
 * `https://api.themoviedb.org/3/movie/1` -> `http://127.0.0.1:PORT/api.themoviedb.org/3/movie/1`.
 */
const val STUBS_PROPERTY = "lanrelin.stubs"

fun stubUrl(url: String): String {
    val base = System.getProperty(STUBS_PROPERTY)?.trimEnd('/')?.ifEmpty { null } ?: return url
    if (url.startsWith("$base/") || !(url.startsWith("http://", true) || url.startsWith("https://", true))) return url
    val rest = url.substringAfter("://")
    val authority = rest.takeWhile { it != '/' && it != '?' && it != '#' }
    return "$base/${authority.substringAfterLast('@').substringBefore(':')}${rest.substring(authority.length)}"
}

/** Sends each request of an OkHttp client through [stubUrl], so literal URLs anywhere are caught. */
object StubInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = stubUrl(request.url.toString())
        return chain.proceed(if (url == request.url.toString()) request else request.newBuilder().url(url).build())
    }
}
