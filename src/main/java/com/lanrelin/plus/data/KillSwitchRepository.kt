/*
 * Decides the app's kill-switch status by reading a cached copy from shared preferences or by
 * fetching status.php over HTTP from the domains that DomainManager supplies. getStatus is the
 * only entry point. It checks the cache age first, then tries each status domain once, and saves
 * any successful result with the time it was fetched. getCachedStatus and cacheStatus share the
 * "cached_status" and "last_check" preference keys, and the cache age is measured from
 * "last_check".
 */
package com.lanrelin.plus.data

import android.content.Context
import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class KillSwitchRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("kill_switch", Context.MODE_PRIVATE)
    private val retrofit = Retrofit.Builder()
        .baseUrl("https://status.streamhub.example/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    
    private val api = retrofit.create(KillSwitchApi::class.java)
    
    // Check every 3 days
    private val CHECK_INTERVAL = 72 * 60 * 60 * 1000L
    
    /**
     * A fresh cache is returned without network access. For example, a check made 2 days ago is
     * under the 72-hour limit of 259,200,000 ms, so it is reused, while one made 4 days ago is
     * fetched again. A failed fetch leaves "last_check" unchanged, so the next call tries the
     * network again.
     */
    suspend fun getStatus(forceRefresh: Boolean = false): KillSwitchStatus? {
        val cached = getCachedStatus()
        val lastCheck = prefs.getLong("last_check", 0L)
        val now = System.currentTimeMillis()
        
        // Use cache if not forcing refresh and within interval
        if (!forceRefresh && now - lastCheck < CHECK_INTERVAL && cached != null) {
            // A null cache always falls through to a fetch, even inside the interval.
            return cached
        }
        
        // Fetch fresh status with domain rotation
        val maxAttempts = DomainManager.statusDomains.size
        for (attempt in 0 until maxAttempts) {
            try {
                // Use DomainManager to build URL with current active domain
                val url = java.net.URL(DomainManager.buildStatusUrl("status.php"))
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "GET"
                
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                // Gson returns null for an empty body. The `!!` turns that into an exception, so
                // the catch below treats it as a failed attempt.
                val status = Gson().fromJson(response, KillSwitchStatus::class.java)!!
                
                cacheStatus(status)
                return status
            } catch (e: Exception) {
                // Rotate domain and try again
                if (attempt < maxAttempts - 1) {
                    // No rotation happens after the last attempt, so the active domain stays on
                    // the last one tried.
                    DomainManager.rotateStatusDomain()
                }
            }
        }
        
        // Return cached status if all domains fail
        return cached
    }
    
    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed.
     */
    private fun getCachedStatus(): KillSwitchStatus? {
        val json = prefs.getString("cached_status", null) ?: return null
        return try {
            Gson().fromJson(json, KillSwitchStatus::class.java)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Writes the status and its timestamp in one edit, so they stay paired.
     */
    private fun cacheStatus(status: KillSwitchStatus) {
        val json = Gson().toJson(status)
        prefs.edit()
            .putString("cached_status", json)
            .putLong("last_check", System.currentTimeMillis())
            .apply()
    }
}
