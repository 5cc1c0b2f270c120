package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

// The reply of the app_version.php update check: the newest release and where to get it.
data class AppVersionInfo(
    @SerializedName("latest_version") val latestVersion: String?,
    @SerializedName("update_url") val updateUrl: String?,
    val message: String?
)
