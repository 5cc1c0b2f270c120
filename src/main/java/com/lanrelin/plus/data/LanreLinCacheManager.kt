/*
 * Keeps objects as Gson JSON in one private SharedPreferences file; before init, saves do nothing
 * and reads return null.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

object LanreLinCacheManager {
    private const val PREF_NAME = "lanrelin_universal_cache"
    
    @Volatile
    private var prefs: SharedPreferences? = null
    
    private val gson = Gson()

    /**
     * Only the first call takes effect; the application context avoids holding an Activity.
     */
    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * Serialization failures are swallowed and apply() writes asynchronously.
     */
    fun saveCache(key: String, data: Any) {
        try {
            val json = gson.toJson(data)
            prefs?.edit()?.putString(key, json)?.apply()
        } catch (e: Exception) {
            // Ignore serialization errors
        }
    }

    /**
     * Missing keys and unparseable JSON both yield null.
     */
    fun <T> getCache(key: String, clazz: Class<T>): T? {
        return try {
            val json = prefs?.getString(key, null)
            if (json != null) gson.fromJson(json, clazz) else null
        } catch (e: Exception) {
            null
        }
    }
}
