/*
 * Holds a DRM scheme name, a license server URL and optional headers for license requests.
 */
package com.lanrelin.plus.core.model

data class DrmConfig(
    val scheme: String,
    val licenseUrl: String,
    val headers: Map<String, String> = emptyMap()
)
