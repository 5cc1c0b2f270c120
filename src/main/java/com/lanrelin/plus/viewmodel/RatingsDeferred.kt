/*
 * Returns the repository's getTopRated map via the view model, or an empty map when that call
 * throws any Exception.
 */
package com.lanrelin.plus.viewmodel

class RatingsDeferred(private val viewModel: MainViewModel) {
    suspend operator fun invoke(): Map<String, Float> = try {
        viewModel.tvRepository.getTopRated()
    } catch (_: Exception) { emptyMap() }
}
