/*
 * AdManager fetches the ad configuration over Retrofit at most once per day and keeps the last
 * usable result as JSON in SharedPreferences. refreshAds decides whether to fetch, and only
 * enabled configs with links are stored. getCachedAdConfig reads back what was stored.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AdManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("ad_manager", Context.MODE_PRIVATE)
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(stubUrl("https://ads.streamapp.example/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val api = retrofit.create(AdApi::class.java)

    companion object {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
        private const val CACHE_TTL = 24 * 60 * 60 * 1000L
    }

    suspend fun refreshAds(forceRefresh: Boolean = false) {
        val lastFetch = prefs.getLong("last_fetch", 0)
        val now = System.currentTimeMillis()

        // last_fetch starts at 0, so the first call always fetches. It is only updated when a
        // config is stored.
        if (!forceRefresh && (now - lastFetch) < CACHE_TTL) {
            return
        }

        val config = try {
            api.getAds()
        } catch (e: Exception) {
            // Network or parse failures are ignored, and any cached config is kept.
            null
        }

        config?.let {
            // Disabled or empty configs are not stored and leave last_fetch unchanged, so the next
            // call tries again.
            if (it.enabled && it.ad_links.isNotEmpty()) {
                cacheAdConfig(it)
            }
        }
    }

    private fun cacheAdConfig(config: AdConfig) {
        val json = Gson().toJson(config)
        prefs.edit()
            .putString("ad_config", json)
            .putLong("last_fetch", System.currentTimeMillis())
            .apply()
    }

    fun getCachedAdConfig(): AdConfig? {
        val json = prefs.getString("ad_config", null) ?: return null
        // If the stored JSON is corrupt, this returns null and does not throw.
        return try { Gson().fromJson(json, AdConfig::class.java) } catch (e: Exception) { null }
    }
}
