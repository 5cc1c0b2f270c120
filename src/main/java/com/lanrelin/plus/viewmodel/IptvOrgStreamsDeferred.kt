/*
 * Returns the view model repository's getIptvOrgStreamChannelIds result, or an empty list when
 * that call throws any Exception.
 */
package com.lanrelin.plus.viewmodel

class IptvOrgStreamsDeferred(private val viewModel: MainViewModel) {
    suspend operator fun invoke(): List<String> = try {
        viewModel.tvRepository.getIptvOrgStreamChannelIds()
    } catch (_: Exception) { emptyList() }
}
