/*
 * Starts the pending-count fetch on the IO dispatcher within the caller's scope and returns at
 * once; cancelling that scope cancels it.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun launchPendingReportCountFetch(scope: CoroutineScope, pendingReportCount: MutableIntState) {
    scope.launch(Dispatchers.IO) {
        fetchPendingReportCount(pendingReportCount)
    }
}
