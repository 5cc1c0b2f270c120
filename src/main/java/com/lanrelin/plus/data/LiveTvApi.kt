/*
 * Retrofit interface that fetches live TV catalog files, each as a JSON list, from paths relative
 * to the Retrofit base URL.
 */
package com.lanrelin.plus.data

import retrofit2.http.GET

interface LiveTvApi {
    @GET("categories.json")
    suspend fun getCategories(): List<TvCategory>

    @GET("channels.json")
    suspend fun getChannels(): List<TvChannel>

    @GET("countries.json")
    suspend fun getCountries(): List<TvCountry>

    @GET("languages.json")
    suspend fun getLanguages(): List<TvLanguage>

    @GET("streams.json")
    suspend fun getStreams(): List<TvStream>
}
