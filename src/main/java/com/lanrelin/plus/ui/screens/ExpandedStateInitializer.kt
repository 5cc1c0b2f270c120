package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ExpandedStateInitializer(
    private val categoryGroups: Map<String, List<MyListItemData>>,
    private val expandedState: SnapshotStateMap<String, Boolean>
) {
    // Categories not seen before start collapsed; known ones keep their state.
    suspend fun perform() {
        // Keys that disappear from categoryGroups are never removed from expandedState.
        for (key in categoryGroups.keys) {
            if (!expandedState.containsKey(key)) {
                expandedState[key] = false
            }
        }
    }
}
