/*
 * Returns the repository's online channel ids via the view model, or an empty list when the call
 * throws any Exception.
 */
package com.lanrelin.plus.viewmodel

class OnlineChannelIdsDeferred(private val viewModel: MainViewModel) {
    suspend operator fun invoke(): List<String> = try {
        viewModel.tvRepository.getOnlineChannelIds()
    } catch (_: Exception) { emptyList() }
}
