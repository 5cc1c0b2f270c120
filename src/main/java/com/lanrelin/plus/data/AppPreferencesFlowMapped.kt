/*
 * Exposes stored preferences as a flow of AppPreferences objects.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the preferences flow to [AppPreferences].
 */
class AppPreferencesFlowMapped(
    private val upstream: Flow<Preferences>,
) :
    Flow<AppPreferences> {
    /**
     * Each call to collect wraps the given collector, so several collectors can map independently.
     */
    override suspend fun collect(collector: FlowCollector<AppPreferences>) {
        upstream.collect(AppPreferencesFlowMapCollector(collector))
    }

}
