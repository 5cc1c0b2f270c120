/*
 * Acts on view model UI events as they arrive from a flow: snackbar events show their message,
 * calendar permission events launch the READ_CALENDAR request, and every other event is ignored.
 */
package com.lanrelin.plus.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class UiEventCollector(
    private val snackbarHostState: SnackbarHostState,
    private val calendarPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : FlowCollector<MainViewModel.UiEvent> {
    override suspend fun emit(value: MainViewModel.UiEvent) {
        when (value) {
            is MainViewModel.UiEvent.ShowSnackbar -> {
                // showSnackbar suspends until the snackbar is dismissed, so later events wait in
                // the collector.
                snackbarHostState.showSnackbar(value.message)
            }
            is MainViewModel.UiEvent.RequestCalendarPermission -> {
                calendarPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
            }
            else -> {}
        }
    }
}
