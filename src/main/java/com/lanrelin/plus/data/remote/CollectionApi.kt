/*
 * Declares four Retrofit suspend calls for collections: the featured list, a text search, one
 * collection's details by id, and the collections that contain a given media id. Each call asks
 * for no caching and returns a Response wrapper, so callers must check for success and may receive
 * a null body.
 */
package com.lanrelin.plus.data.remote

import com.lanrelin.plus.data.BelongsResponse
import com.lanrelin.plus.data.CollectionDetails
import com.lanrelin.plus.data.CollectionSummary
import com.lanrelin.plus.data.SearchCollectionsResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface CollectionApi {

    @Headers("Cache-Control: no-cache, no-store")
    @GET("s/collection/featured.php")
    suspend fun getFeaturedCollections(
        @Query("limit") limit: Int = 20
    ): Response<List<CollectionSummary>>

    @Headers("Cache-Control: no-cache, no-store")
    @GET("s/collection/search.php")
    suspend fun searchCollections(
        @Query("q") query: String,
        @Query("limit") limit: Int = 10
    ): Response<SearchCollectionsResponse>

    @Headers("Cache-Control: no-cache, no-store")
    @GET("s/collection/details.php")
    suspend fun getCollectionDetails(
        @Query("id") collectionId: String
    ): Response<CollectionDetails>

    /**
     * This looks up membership from the media side, the reverse of getCollectionDetails.
     */
    @Headers("Cache-Control: no-cache, no-store")
    @GET("s/collection/belongs.php")
    suspend fun getCollectionsForMovie(
        @Query("media_id") mediaId: String
    ): Response<BelongsResponse>
}
