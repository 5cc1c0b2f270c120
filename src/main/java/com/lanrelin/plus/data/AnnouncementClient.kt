/*
 * Builds a Retrofit client for the announcements API and sends each request to whichever site
 * domain DomainManager marks active. An interceptor replaces the scheme and host and sets a fixed
 * User-Agent. On a 5xx response or an exception, it rotates DomainManager and retries once, so
 * later requests also use the new domain.
 */
package com.lanrelin.plus.data

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AnnouncementClient {
    private val okHttpClient: OkHttpClient
    
    init {
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)

        val dynamicDomainInterceptor = Interceptor { chain ->
            var request = chain.request()
            val base = DomainManager.siteDomains[DomainManager.activeSiteIndex]
            val host = base.removePrefix("https://").removePrefix("http://").split("/").first()

            val newUrl = request.url.newBuilder()
                .scheme(if (base.startsWith("https")) "https" else "http")
                .host(host)
                .build()
            
            request = request.newBuilder()
                .url(newUrl)
                .header("User-Agent", "Vardel")
                .build()
            
            // This is set before the second attempt, so a failure during that retry goes to the
            // rethrow rather than starting a third attempt.
            var retried = false
            try {
                val response = chain.proceed(request)
                // The 5xx response is closed to release its connection before retrying. The
                // retried response is returned whatever its status code.
                if (response.code in 500..599) {
                    response.close()
                    retried = true
                    DomainManager.rotateSiteDomain()
                    val newBase = DomainManager.siteDomains[DomainManager.activeSiteIndex]
                    val newHost = newBase.removePrefix("https://").removePrefix("http://").split("/").first()
                    val finalUrl = request.url.newBuilder()
                        .scheme(if (newBase.startsWith("https")) "https" else "http")
                        .host(newHost)
                        .build()
                    chain.proceed(request.newBuilder().url(finalUrl).header("User-Agent", "Vardel").build())
                } else {
                    response
                }
            } catch (e: Exception) {
                // A failure of the first request also rotates the domain and retries once. An exception from a
                // retry propagates to the caller.
                if (retried) throw e
                DomainManager.rotateSiteDomain()
                val newBase = DomainManager.siteDomains[DomainManager.activeSiteIndex]
                val newHost = newBase.removePrefix("https://").removePrefix("http://").split("/").first()
                val finalUrl = request.url.newBuilder()
                    .scheme(if (newBase.startsWith("https")) "https" else "http")
                    .host(newHost)
                    .build()
                chain.proceed(request.newBuilder().url(finalUrl).header("User-Agent", "Vardel").build())
            }
        }

        // Interceptors run in the order they are added, so the later ones, including logging, see
        // the rewritten URL and see each retry separately.
        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(dynamicDomainInterceptor)
            .addInterceptor(StubInterceptor)
            .addInterceptor(logging)
            .build()
    }

    /**
     * This is built on first access. The fixed base URL only has to be a valid absolute URL.
     */
    val api: AnnouncementApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://announcements.example/") // Retrofit requires absolute URL, Interceptor rewrites it
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AnnouncementApi::class.java)
    }
}
