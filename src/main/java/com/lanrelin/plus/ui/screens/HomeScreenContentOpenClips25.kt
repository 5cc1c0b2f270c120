/*
 * Click handler that asks the view model to open clips for one captured clip, passing its id as
 * text.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.domain.model.Clip
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openClips

private class HomeScreenContentOpenClips25(
    private val viewModel: MainViewModel,
    private val clip: Clip
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openClips(clip.id.toString())
    }
}
