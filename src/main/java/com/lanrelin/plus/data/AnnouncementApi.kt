/*
 * Retrofit call that fetches announcements, passing the screen name as a query parameter.
 */
package com.lanrelin.plus.data

import retrofit2.http.GET
import retrofit2.http.Query

interface AnnouncementApi {
    @GET("api/announcements.php")
    suspend fun getAnnouncements(@Query("screen") screen: String): AnnouncementsResponse
}
