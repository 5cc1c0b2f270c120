/*
 * Click handler that opens the detail view for one captured short drama, passing its source, id
 * and language to the view model.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openShortDramaDetail

private class HomeScreenContentOpenShortDrama16(
    private val viewModel: MainViewModel,
    private val drama: ShortDramaItem
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openShortDramaDetail(
            drama.source,
            drama.id,
            drama.language
        )
    }
}
