/*
 * Suspending shortcut that returns tvRepository.getRatingCount(channelId) unchanged to
 * MainViewModel callers.
 */
package com.lanrelin.plus.viewmodel

suspend fun MainViewModel.loadChannelRatingCount(channelId: String) = tvRepository.getRatingCount(channelId)
