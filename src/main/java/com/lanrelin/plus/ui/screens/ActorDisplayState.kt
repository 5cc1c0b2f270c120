/*
 * Models an actor screen's states: loading, an error message, or a loaded profile.
 */
package com.lanrelin.plus.ui.screens

sealed class ActorDisplayState {
    object Loading : ActorDisplayState()
    data class Error(val message: String) : ActorDisplayState()
    /**
     * Credits default to empty and awards to null, so a profile alone builds this state.
     */
    data class Success(
        val profile: com.lanrelin.plus.data.TmdbPersonDetails,
        val credits: List<com.lanrelin.plus.data.TmdbMovie> = emptyList(),
        val awards: com.lanrelin.plus.data.MediaAwardsInfo? = null
    ) : ActorDisplayState()
}
