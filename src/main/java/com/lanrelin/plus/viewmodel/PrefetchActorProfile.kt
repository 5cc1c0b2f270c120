/*
 * Fetches an actor's profile JSON from ApiClient, parses it with Gson into ActorProfileResponse,
 * maps it to TmdbPersonDetails and stores it as selectedActorServerDetails in the UI state. A
 * blank or rejected response leaves the state unchanged.
 */
package com.lanrelin.plus.viewmodel

import android.util.Log
import com.lanrelin.plus.data.ActorProfileResponse
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.TmdbPersonDetails
import com.google.gson.Gson
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.prefetchActorProfile(personId: Int, personName: String) {
    try {
        val actorRaw = ApiClient.getActorProfile(personId)
        if (!actorRaw.isNullOrBlank()) {
            val actorData = Gson().fromJson(actorRaw, ActorProfileResponse::class.java)
            // The response is accepted if it reports success, carries a positive id or has a
            // non-blank name.
            if (actorData != null && (actorData.success || actorData.id > 0 || !actorData.name.isNullOrBlank())) {
                // Blank optional fields become null, while id, name and knownFor fall back to
                // personId, personName and "Acting".
                val person = TmdbPersonDetails(
                    id = if (actorData.id > 0) actorData.id else personId,
                    name = actorData.name.ifBlank { personName },
                    biography = actorData.biography.takeIf { !it.isNullOrBlank() },
                    birthday = actorData.birthday.takeIf { !it.isNullOrBlank() },
                    profilePath = actorData.profileUrl.takeIf { !it.isNullOrBlank() },
                    placeOfBirth = actorData.placeOfBirth.takeIf { !it.isNullOrBlank() },
                    deathday = actorData.deathday.takeIf { !it.isNullOrBlank() },
                    gender = actorData.gender.takeIf { !it.isNullOrBlank() },
                    knownFor = actorData.knownFor.takeIf { !it.isNullOrBlank() } ?: "Acting"
                )
                // Only selectedActorServerDetails is replaced, through an atomic update of the
                // state flow.
                _uiState.update { it.copy(selectedActorServerDetails = person) }
            }
        }
    } catch (e: Exception) {
        // Any exception, including Gson parse errors, is logged and swallowed, so the caller's
        // coroutine goes on.
        Log.e("MainViewModel", "Error pre-fetching actor server profile", e)
    }
}
