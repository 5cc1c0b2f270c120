/*
 * Holds one featured IMDb title as Gson reads it from JSON. Annotated properties map snake_case
 * keys to camelCase names. Every parameter has a default, so Kotlin generates a no-arg
 * constructor, and Gson can leave any absent key at its default.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * imdbVotes is typed Any?, so its runtime class follows whatever JSON value Gson finds. The six
 * credit and locale text fields are read through FlexibleStringDeserializer instead of Gson's
 * plain string handling. cast stays a list of string-to-string maps.
 */
data class ImdbFeaturedItem(
    val id: Long? = 0,
    @SerializedName("imdb_id") val imdbId: String = "",
    @SerializedName("imdb_url") val imdbUrl: String? = "",
    val title: String = "",
    @SerializedName("original_title") val originalTitle: String? = null,
    val year: String? = "",
    val type: String? = "movie",
    @SerializedName("poster_url") val posterUrl: String? = "",
    @SerializedName("backdrop_url") val backdropUrl: String? = "",
    @SerializedName("trailer_url") val trailerUrl: String? = "",
    val plot: String? = "",
    @SerializedName("imdb_rating") val imdbRating: Double? = 0.0,
    @SerializedName("imdb_votes") val imdbVotes: Any? = null,
    val runtime: String? = "",
    val rated: String? = "",
    val released: String? = "",
    @JsonAdapter(FlexibleStringDeserializer::class)
    val genres: String? = "",
    @JsonAdapter(FlexibleStringDeserializer::class)
    val languages: String? = "",
    @JsonAdapter(FlexibleStringDeserializer::class)
    val countries: String? = "",
    @JsonAdapter(FlexibleStringDeserializer::class)
    val directors: String? = "",
    @JsonAdapter(FlexibleStringDeserializer::class)
    val writers: String? = "",
    @JsonAdapter(FlexibleStringDeserializer::class)
    val actors: String? = "",
    val cast: List<Map<String, String>>? = emptyList()
)
