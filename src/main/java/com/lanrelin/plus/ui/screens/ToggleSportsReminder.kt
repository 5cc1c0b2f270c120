/*
 * Toggles the reminder for a match. It asks the repository to set or cancel the reminder, then
 * updates the state set of reminded match ids and persists that set. A toast appears only when a
 * reminder is added.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.FootballRepository
import com.lanrelin.plus.model.MatchDto

@JvmName(name = "toggleSportsReminder")
internal suspend fun toggleSportsReminder(
    match: MatchDto,
    sportsRepository: FootballRepository,
    context: Context,
    sportsRemindedIds: MutableState<Set<String>>
) {
    // Membership decides the action. For example, an id already in the set yields "cancel".
    val currentlyReminded = match.id in sportsRemindedIds.value
    val action = if (currentlyReminded) "cancel" else "set"
    // A missing team renders as "null" in the title.
    val title = "${match.team1?.displayName} vs ${match.team2?.displayName}"

    // A missing kickoff is sent as 0. This call finishes before any local state changes, so a
    // throw here leaves the set untouched.
    sportsRepository.setReminder(match.id, title, match.kickoff ?: 0L, action)

    // A copy is edited and then assigned, so the state receives a new set.
    val newSet = sportsRemindedIds.value.toMutableSet()
    if (currentlyReminded) {
        newSet.remove(match.id)
    } else {
        newSet.add(match.id)
        Toast.makeText(context, "You'll get notified once the Match is Live", Toast.LENGTH_SHORT).show()
    }

    sportsRemindedIds.value = newSet
    sportsRepository.saveRemindedMatchIds(newSet)
}
