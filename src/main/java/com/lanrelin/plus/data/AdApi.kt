/*
 * Retrofit endpoint that loads the ad configuration as an AdConfig.
 */
package com.lanrelin.plus.data

import retrofit2.http.GET

interface AdApi {
    @GET("api/ads.php")
    suspend fun getAds(): AdConfig
}
