/*
 * Collects the view model's event flow, handing each event to a UiEventCollector that shows
 * snackbars or asks for calendar permission.
 */
package com.lanrelin.plus.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import com.lanrelin.plus.viewmodel.MainViewModel

internal class CollectUiEvents(
    private val viewModel: MainViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val calendarPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    suspend operator fun invoke() {
        viewModel.events.collect(UiEventCollector(snackbarHostState, calendarPermissionLauncher))
    }
}
