/*
 * Holds one movie or TV entry read from TMDB-style JSON by Gson. Alternate serialized keys let
 * differently named sources fill the same fields, and the countries and languages fields go
 * through FlexibleStringDeserializer. The computed getters build display values from the raw
 * fields. Some of them chain together: watchlistKey and hasNewSeason both depend on isTv.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

// Mapped for The Movie Database (TMDB) data structures.
data class TmdbMovie(
    @SerializedName(value = "id", alternate = ["tmdb_id"])
    val tmdbID: Long, // Standard TMDB uses "id", alternate key is tmdb_id
    val title: String?,
    val name: String? = null,
    @SerializedName(value = "overview", alternate = ["description"])
    val overview: String?,

    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("last_air_date") val lastAirDate: String? = null,
    @SerializedName("number_of_seasons") val numberOfSeasons: Int? = null,
    val seasons: List<TmdbSeasonSummary>? = null,

    @SerializedName(value = "poster_path", alternate = ["poster_url"])
    val posterPath: String?,
    @SerializedName(value = "backdrop_path", alternate = ["backdrop_url"])
    val backdropPath: String?,
    
    @SerializedName("media_type") val mediaType: String? = "movie",
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("vote_count") val voteCount: Int? = null,
    val popularity: Double? = null,
    @SerializedName("genre_ids") val genreIds: List<Int>? = emptyList(),
    val genres: List<Genre>? = null,
    val credits: Credits? = null,
    val networks: List<Network>? = null,
    @SerializedName("production_companies") val productionCompanies: List<ProductionCompany>? = null,
    val recommendations: TmdbMovieResponse? = null,
    val videos: TmdbVideoResponse? = null,
    @SerializedName("watch/providers") val watchProviders: WatchProviderResponse? = null,
    @SerializedName("external_ids") val externalIds: ExternalIds? = null,
    @SerializedName("origin_country") val originCountry: List<String>? = null,
    @SerializedName("character") val characterName: String? = null,
    @SerializedName("original_language") val originalLanguage: String? = null,
    
    @SerializedName("is_released") val isReleased: Boolean? = null,
    @SerializedName("days_until") val daysUntil: Int? = null,
    @SerializedName(value = "badge_text", alternate = ["custom_badge_text"]) val customBadgeText: String? = null, // Can contain "New Season"
    
    @SerializedName("runtime") val runtime: Int? = null,
    @SerializedName("rated") val rated: String? = null,
    @SerializedName("countries") @JsonAdapter(FlexibleStringDeserializer::class) val countriesText: String? = null,
    @SerializedName("languages") @JsonAdapter(FlexibleStringDeserializer::class) val languagesText: String? = null
) {
    // The Elvis chain only skips null, so a title of "" with a name of "Show" still gives
    // "Untitled". The name is used only when title is null, and "Untitled" appears whenever the
    // chosen value is empty.
    val displayTitle: String 
        get() = (title ?: name ?: "").ifEmpty { "Untitled" }

    // The media type is compared in lowercase, so "Movie" also counts. With no matching media
    // type, an item with a title and no name counts as a movie.
    val isMovie: Boolean
        get() = mediaType?.lowercase() == "movie" || (title != null && name == null)

    // watchlistKey tests this flag first. A tmdbID of 42 with media_type "tv" gives "tv_42", and
    // every non-TV item, anime included, gets the "movie_" prefix.
    val isTv: Boolean
        get() = mediaType?.lowercase() == "tv" || (name != null && title == null)

    // Only the raw genreIds list is checked for 16, not resolvedGenreIds. An item that carries
    // only genres[] therefore counts as anime only through its media type.
    val isAnime: Boolean
        get() = mediaType?.lowercase() == "anime" || (genreIds?.contains(16) == true)
    
    // Safely parse release year from either release_date or first_air_date
    val displayYear: String
        get() = (releaseDate ?: firstAirDate)?.take(4) ?: ""

    // TYPE_ID Unique ID for Watchlist
    val watchlistKey: String
        get() = if (isTv) "tv_$tmdbID" else "movie_$tmdbID"

    // Poster or Backdrop fallback
    val thumbnail: String?
        get() = posterPath ?: backdropPath

    // Resolved genre IDs: normalize from either genre_ids
    // or genres[] into a consistent List<Int>
    val resolvedGenreIds: List<Int>
        get() = genreIds?.takeIf { it.isNotEmpty() } 
            ?: genres?.map { it.id } 
            ?: emptyList()

    // Dynamic "New Season" detection: checks badge text, last_air_date, and seasons list
    val hasNewSeason: Boolean
        get() {
            // The checks run in order and stop at the first hit: badge text, then lastAirDate,
            // then each season's airDate. Each date goes to isNewContent with 6 as the window.
            // Non-TV items and a null seasons list fall through to false.
            if (!isTv) return false
            // Explicit badge from API
            if (customBadgeText?.contains("New Season", ignoreCase = true) == true) return true
            // Dynamic: last_air_date within 6 months
            if (com.lanrelin.plus.ui.components.isNewContent(lastAirDate, 6)) return true
            // Dynamic: any season's air_date within 6 months
            return seasons?.any { season -> 
                com.lanrelin.plus.ui.components.isNewContent(season.airDate, 6) 
            } ?: false
        }
    
    // A null originCountry list makes the first test false through the == true comparison. The
    // language must equal "ja" exactly, so case matters.
    val isJapaneseOrigin: Boolean
        get() = originCountry?.contains("JP") == true || originalLanguage == "ja"
}
