/*
 * A no-argument click callback that asks the view model to open the details of the captured
 * collection, passing its id.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.CollectionSummary
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openCollectionDetails

internal class CollectionOpenClick(
    private val viewModel: MainViewModel,
    private val collection: CollectionSummary
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.openCollectionDetails(collection.id)
    }
}
