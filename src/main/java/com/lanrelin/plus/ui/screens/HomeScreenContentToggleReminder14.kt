/*
 * Click handler that toggles a reminder for the captured movie through the toggleReminder
 * extension on the view model.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.toggleReminder

private class HomeScreenContentToggleReminder14(
    private val viewModel: MainViewModel,
    private val movie: TmdbMovie
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleReminder(movie)
    }
}
