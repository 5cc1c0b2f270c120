/*
 * Forwards a TV channel ID to ApiClient to update viewing history.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.ApiClient

internal suspend fun updateTvChannelHistory(channelId: String) {
    ApiClient.updateTvHistory(channelId)
}
