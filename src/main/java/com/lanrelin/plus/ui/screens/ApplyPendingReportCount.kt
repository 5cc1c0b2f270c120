/*
 * Writes a fetched pending-report count into the shared Compose state holder.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState

internal fun applyPendingReportCount(count: Int, pendingReportCount: MutableIntState) {
    pendingReportCount.intValue = count
}
