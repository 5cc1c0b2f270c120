/*
 * Declares a Retrofit call that fetches one page of clips, optionally filtered by target and media
 * type, and paged by limit and offset.
 */
package com.lanrelin.plus.data.remote

import com.lanrelin.plus.data.remote.dto.ClipDto
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface ClipsApi {
    @Headers("Cache-Control: no-cache, no-store")
    @GET("clips/clipsjson.php")
    suspend fun getClips(
        @Query("target") target: String? = null,
        @Query("media_type") mediaType: String? = null,
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0
    ): List<ClipDto>
}
