package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.FeatureGate

suspend fun MainViewModel.updateVerificationColor(color: String) {
    // Failures are swallowed; the feature gate is refreshed only after the badge colour was saved.
    runCatching {
        ApiClient.setBadgeColor(color)
        // The token is read only after setBadgeColor returns, so refresh uses its value then.
        FeatureGate.refresh(getApplication(), ApiClient.token)
    }
}
