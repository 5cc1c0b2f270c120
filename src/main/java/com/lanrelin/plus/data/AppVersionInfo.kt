package com.lanrelin.plus.data

// The reply of the app_version.php update check. No code reads a field of it yet, so none is
// declared; Gson skips the JSON keys.
class AppVersionInfo
