package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

// TMDB person/{id}, with external_ids, movie_credits and tv_credits when appended.
data class TmdbPersonDetails(
    val id: Int,
    val name: String,
    val biography: String? = null,
    val birthday: String? = null,
    val deathday: String? = null,
    val gender: String? = null,
    @SerializedName("place_of_birth") val placeOfBirth: String? = null,
    @SerializedName("profile_path") val profilePath: String? = null,
    @SerializedName("known_for_department") val knownFor: String? = null,
    @SerializedName("external_ids") val externalIds: ExternalIds? = null,
    @SerializedName("movie_credits") val movieCredits: TmdbPersonCredits? = null,
    @SerializedName("tv_credits") val tvCredits: TmdbPersonCredits? = null
)

// The titles a person appears in; "character" lands in TmdbMovie.characterName.
data class TmdbPersonCredits(
    val cast: List<TmdbMovie>? = null
)
