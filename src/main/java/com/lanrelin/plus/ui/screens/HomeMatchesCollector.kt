/*
 * Collects match lists from a flow into a Compose state holder for the home screen.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.model.MatchDto
import kotlinx.coroutines.flow.FlowCollector

private class HomeMatchesCollector(
    private val homeMatches: MutableState<List<MatchDto>>
) : FlowCollector<List<MatchDto>> {
    override suspend fun emit(value: List<MatchDto>) {
        // Empty emissions are skipped, so the last non-empty list stays shown.
        if (value.isNotEmpty()) {
            homeMatches.value = value
        }
    }
}
