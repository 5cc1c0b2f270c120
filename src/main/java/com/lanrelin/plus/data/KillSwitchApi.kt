/*
 * Retrofit service that fetches the kill-switch status from status.php, relative to its base URL.
 */
package com.lanrelin.plus.data

import retrofit2.http.GET

interface KillSwitchApi {
    @GET("status.php")
    suspend fun getStatus(): KillSwitchStatus
}
