package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Opens an actor's page, with the profile the backend keeps for them fetched alongside TMDB's. */
fun MainViewModel.openActor(personId: Int, personName: String) {
    navigateTo(Screen.ActorBrowse(personId, personName))
    viewModelScope.launch { prefetchActorProfile(personId, personName) }
}
