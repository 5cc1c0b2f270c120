/*
 * Gson model for an actor profile. Every field has a default, so absent JSON keys keep it, and the
 * image path is read from either profile_path or profile_url.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

/**
 * When the JSON has no success key, success stays true.
 */
data class ActorProfileResponse(
    val id: Int = 0,
    val name: String = "",
    val biography: String? = null,
    val birthday: String? = null,
    val deathday: String? = null,
    @SerializedName("place_of_birth")
    val placeOfBirth: String? = null,
    @SerializedName(value = "profile_path", alternate = ["profile_url"])
    val profileUrl: String? = null,
    @SerializedName("known_for_department")
    val knownFor: String? = null,
    val gender: String? = null,
    val success: Boolean = true
)
