/*
 * Builds one shared OkHttp client and the Retrofit interfaces that use it, all created when the
 * object is first touched. The client gets an optional disk cache, fixed timeouts and two
 * interceptors. Each Retrofit instance pairs that client with a lenient Gson converter and its own
 * base URL, so every API shares the cache, connection pool and interceptors.
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.LanreLinApplication
import com.lanrelin.plus.data.remote.ClipsApi
import com.lanrelin.plus.data.remote.CollectionApi
import com.google.gson.GsonBuilder

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * 50 MiB, which is 52,428,800 bytes of disk cache.
     */
    private val cacheSize = 50L * 1024L * 1024L

    /**
     * Any exception while building the cache yields null, and the client is then built without a
     * cache.
     */
    private val httpCache: Cache? by lazy {
        try {
            val app = LanreLinApplication.appContext
            Cache(File(app?.cacheDir, "http_cache"), cacheSize)
        } catch (_: Exception) { null }
    }

    /**
     * Application interceptors run in the order they are added, so the BASIC logger sees each
     * request after StubInterceptor has passed it on.
     */
    val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .apply { httpCache?.let { cache(it) } }
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(StubInterceptor)
            .addInterceptor(loggingInterceptor)
            .build()

    private val retrofit: Retrofit =
        Retrofit.Builder()
            .baseUrl(stubUrl("https://api.themoviedb.org/3/"))
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build()

    val tmdbApi: TmdbApi = retrofit.create(TmdbApi::class.java)

    val liveTvApi: LiveTvApi =
        Retrofit.Builder().baseUrl(stubUrl("https://iptv-org.github.io/api/")).client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build().create(LiveTvApi::class.java)

    /**
     * clipsApi and collectionApi share a base URL, but each has its own Retrofit instance.
     */
    val clipsApi: ClipsApi =
        Retrofit.Builder().baseUrl(stubUrl("https://www.streaming-service.example/")).client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build().create(ClipsApi::class.java)

    val collectionApi: CollectionApi =
        Retrofit.Builder().baseUrl(stubUrl("https://www.streaming-service.example/")).client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build().create(CollectionApi::class.java)
}
