/*
 * Forwards the trailersMuted flag of each emitted value to the wrapped collector, and a value that
 * is not AppPreferences fails the cast.
 */
package com.lanrelin.plus.ui.components

import com.lanrelin.plus.data.AppPreferences
import kotlinx.coroutines.flow.FlowCollector

private class TrailersMutedCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as AppPreferences
        collector.emit(prefs.trailersMuted)
    }
}
