/*
 * Marks every notification read through the API client, which defaults to the shared ApiClient
 * object.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import kotlinx.coroutines.CoroutineScope

internal class MarkNotificationReadAction(private val apiClient: ApiClient = ApiClient) {
    suspend fun invoke(scope: CoroutineScope) {
        apiClient.markNotificationRead(markAll = true)
    }
}
