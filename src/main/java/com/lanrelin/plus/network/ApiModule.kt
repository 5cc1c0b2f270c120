/*
 * Builds one shared OkHttp client and Retrofit instance, and exposes the FootballApi created from
 * them. Requests pass through the interceptors in the order they were added, and Gson runs in
 * lenient mode to parse responses.
 */
package com.lanrelin.plus.network

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiModule {
    private val BASE_URL = com.lanrelin.plus.data.stubUrl("https://www.streamhub.example/s/api-football/")

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
        // Keep the bearer token out of the logs
        redactHeader("Authorization")
    }

    private val authInterceptor = AuthInterceptor()

    /**
     * Application interceptors run in the order they are added, so the logger sees the
     * Authorization header that the auth interceptor set, and redaction hides its value. Connect,
     * read and write each time out after 15 seconds.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(com.lanrelin.plus.data.StubInterceptor)
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = GsonBuilder()
        .setLenient()
        .create()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    val footballApi: FootballApi = retrofit.create(FootballApi::class.java)
}
