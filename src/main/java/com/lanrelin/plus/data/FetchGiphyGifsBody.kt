/*
 * Searches Giphy through ApiClient and parses the JSON reply with Gson into GiphyGif items; an
 * exception, a null reply or a failed parse yields an empty list.
 */
package com.lanrelin.plus.data

import com.google.gson.Gson

internal suspend fun fetchGiphyGifsBody(query: String, limit: Int, offset: Int): List<GiphyGif> {
    val res = try { ApiClient.searchGiphy(query, limit, offset) } catch (e: Exception) { return emptyList() }
    return try {
        val json = res ?: return emptyList()
        val data = Gson().fromJson(json, GiphyResponse::class.java)
        data?.gifs ?: emptyList()
    } catch (e: Exception) { emptyList() }
}
