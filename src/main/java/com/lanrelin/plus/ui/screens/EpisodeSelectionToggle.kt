/*
 * Toggles one episode in the shared selection map, refusing new selections past the download cap
 * for users without premium access and raising the upgrade dialog flag instead.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanrelin.plus.data.UserDataStore

internal class EpisodeSelectionToggle(
    private val isSelected: Boolean,
    private val selectedEpisodes: SnapshotStateMap<Int, Boolean>,
    private val epNum: Int,
    private val maxDownloads: State<Int>,
    private val isPremium: State<Boolean>,
    private val showUpgradeMaxDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        if (!isSelected) {
            // Only true entries count, since deselecting stores false rather than removing the
            // key.
            val currentlySelectedCount = selectedEpisodes.values.count { it }
            // A cap of -1 disables the limit; with a cap of 3 and 3 already selected, a fourth tap
            // without premium opens the dialog.
            if (
                maxDownloads.value != -1 &&
                currentlySelectedCount >= maxDownloads.value &&
                !isPremium.value && !UserDataStore.hasPremiumAccess
            ) {
                showUpgradeMaxDialog.value = true
            } else {
                selectedEpisodes[epNum] = true
            }
        } else {
            selectedEpisodes[epNum] = false
        }
    }
}
