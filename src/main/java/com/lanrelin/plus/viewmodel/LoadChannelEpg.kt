/*
 * Suspending shortcut that returns tvRepository.getEpg(channelId) unchanged to MainViewModel
 * callers.
 */
package com.lanrelin.plus.viewmodel

suspend fun MainViewModel.loadChannelEpg(channelId: String) = tvRepository.getEpg(channelId)
