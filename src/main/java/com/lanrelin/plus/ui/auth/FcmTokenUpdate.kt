/*
 * Sends the token given at construction through ApiClient whenever invoked.
 */
package com.lanrelin.plus.ui.auth

import com.lanrelin.plus.data.ApiClient

class FcmTokenUpdate(
    private val fcmToken: String
) {
    suspend operator fun invoke() {
        ApiClient.updateFcmToken(fcmToken)
    }
}
