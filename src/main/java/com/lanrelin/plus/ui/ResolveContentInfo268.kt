/*
 * Passes a source, media id and media type to the view model's content-info lookup and returns its
 * result.
 */
package com.lanrelin.plus.ui

import com.lanrelin.plus.viewmodel.MainViewModel

private class ResolveContentInfo268(private val viewModel: MainViewModel) {
    suspend operator fun invoke(source: String, mediaId: String, mediaType: String): MainViewModel.ContentInfo {
        return viewModel.resolveContentInfo(source, mediaId, mediaType)
    }
}
