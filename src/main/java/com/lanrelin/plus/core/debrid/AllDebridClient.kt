/*
 * Fetches an AllDebrid account's profile over HTTP on the IO dispatcher and maps the JSON reply
 * into AllDebridUserInfo. Every outcome comes back as a Result: a blank key, a non-2xx status, a
 * missing user object and any thrown exception all become failures instead of escaping to the
 * caller.
 */
package com.lanrelin.plus.core.debrid

import com.lanrelin.plus.core.network.DohDns
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AllDebridClient(
    private val httpClient: OkHttpClient = DohDns.createOkHttpClient()
) {
    suspend fun getUserInfo(apiKey: String): Result<AllDebridUserInfo> = withContext(Dispatchers.IO) {
        // A blank key is rejected before any network call is made.
        if (apiKey.isBlank()) return@withContext Result.failure(IllegalArgumentException("Empty API key"))
        try {
            val request = Request.Builder()
                .url("https://api.alldebrid.com/v4/user?agent=LanreLin&apikey=$apiKey")
                .get()
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException("Failed to fetch AllDebrid user: HTTP ${response.code}"))
                }
                // An absent body becomes an empty string, which JSONObject rejects by throwing;
                // the catch below turns that into a failure.
                val body = response.body?.string() ?: ""
                val json = JSONObject(body)
                val dataObj = json.optJSONObject("data")
                // The user is expected under data.user; missing fields fall back to empty, false
                // or zero defaults.
                val userObj = dataObj?.optJSONObject("user")
                if (userObj != null) {
                    Result.success(
                        AllDebridUserInfo(
                            username = userObj.optString("username", ""),
                            email = userObj.optString("email", ""),
                            isPremium = userObj.optBoolean("isPremium", false),
                            premiumUntil = userObj.optLong("premiumUntil", 0L)
                        )
                    )
                } else {
                    Result.failure(IOException("No user data"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
