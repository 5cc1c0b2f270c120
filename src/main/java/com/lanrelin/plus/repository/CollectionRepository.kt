/*
 * Wraps three remote collection lookups in Kotlin Result values so callers get failures as values
 * instead of thrown exceptions. Each method switches to the IO dispatcher, calls the injected api
 * once, logs the request URL, status code and item count, then maps the Retrofit response to
 * success or failure. The methods share no state besides the api, so they can be called in any
 * order.
 */
package com.lanrelin.plus.repository

import android.util.Log
import com.lanrelin.plus.data.CollectionDetails
import com.lanrelin.plus.data.CollectionSummary
import com.lanrelin.plus.data.remote.CollectionApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class CollectionRepository @Inject constructor(
    private val api: CollectionApi
) {
    /**
     * A 2xx with no body becomes an empty list, a non-2xx becomes a failure carrying the status
     * code, and a thrown exception is returned as a failure.
     */
    suspend fun getFeaturedCollections(limit: Int = 20): Result<List<CollectionSummary>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getFeaturedCollections(limit)
            val url = response.raw().request.url
            Log.d("Collections", "GET url=$url code=${response.code()} count=${response.body()?.size ?: "n/a"}")
            if (response.isSuccessful) {
                Result.success(response.body() ?: emptyList())
            } else {
                Log.e("Collections", "Featured error body=${response.errorBody()?.string()}")
                Result.failure(Exception("Failed to fetch collections code=${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e("Collections", "Featured exception", e)
            Result.failure(e)
        }
    }

    /**
     * The list sits under the body's collections field, so a null body or a null field both give
     * an empty list on success.
     */
    suspend fun getCollectionsForMovie(mediaId: String): Result<List<CollectionSummary>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getCollectionsForMovie(mediaId)
            val url = response.raw().request.url
            Log.d("Collections", "GET url=$url code=${response.code()} count=${response.body()?.collections?.size ?: "n/a"}")
            if (response.isSuccessful) {
                Result.success(response.body()?.collections ?: emptyList())
            } else {
                Log.e("Collections", "Belongs error body=${response.errorBody()?.string()}")
                Result.failure(Exception("Failed belongs lookup code=${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e("Collections", "Belongs exception", e)
            Result.failure(e)
        }
    }

    /**
     * A body is required even on success, so a 2xx with no body, such as code 204, yields the
     * failure "Failed details lookup code=204".
     */
    suspend fun getCollectionDetails(collectionId: String): Result<CollectionDetails> = withContext(Dispatchers.IO) {
        try {
            val response = api.getCollectionDetails(collectionId)
            val url = response.raw().request.url
            Log.d("Collections", "GET url=$url code=${response.code()} parts=${response.body()?.parts?.size ?: "n/a"}")
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Log.e("Collections", "Details error body=${response.errorBody()?.string()}")
                Result.failure(Exception("Failed details lookup code=${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e("Collections", "Details exception", e)
            Result.failure(e)
        }
    }
}
