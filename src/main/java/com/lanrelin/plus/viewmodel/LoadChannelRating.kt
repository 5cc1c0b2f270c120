/*
 * Suspending shortcut that returns tvRepository.getRating(channelId) unchanged to MainViewModel
 * callers.
 */
package com.lanrelin.plus.viewmodel

suspend fun MainViewModel.loadChannelRating(channelId: String) = tvRepository.getRating(channelId)
