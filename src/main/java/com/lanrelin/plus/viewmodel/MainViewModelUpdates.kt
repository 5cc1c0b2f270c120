package com.lanrelin.plus.viewmodel

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.AnnouncementClient
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.KillSwitchRepository
import com.lanrelin.plus.data.KillSwitchStatus
import com.lanrelin.plus.data.dismissAnnouncementEdit
import com.lanrelin.plus.data.dismissedAnnouncementsFlow
import com.lanrelin.plus.data.isVersionOutdated
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The installed version name, "" when the package manager has none. */
internal fun appVersionName(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()

/** The kill switch stops the app when the service is not active or this version is below its min_version. */
internal fun KillSwitchStatus.stopsApp(currentVersion: String): Boolean =
    status != "active" || isVersionOutdated(currentVersion, min_version)

/** At the start: the kill switch status and the update check. */
fun MainViewModel.checkAppStatus() {
    val context = getApplication<android.app.Application>()
    val version = appVersionName(context)
    viewModelScope.launch(Dispatchers.IO) {
        val status = KillSwitchRepository(context).getStatus()
        _uiState.update { it.copy(killSwitchStatus = status) }
    }
    viewModelScope.launch {
        val info = repository.fetchAppVersionInfo() ?: return@launch
        _uiState.update { it.copy(latestVersionInfo = info, isUpdateAvailable = isVersionOutdated(version, info.latestVersion)) }
    }
}

fun MainViewModel.dismissUpdateBanner() = _uiState.update { it.copy(updateBannerDismissed = true) }

/** The announcements for [screen], less the ones dismissed on this device. */
fun MainViewModel.fetchAnnouncements(screen: String) {
    viewModelScope.launch {
        val list = runCatching { AnnouncementClient.api.getAnnouncements(screen) }.getOrNull()?.data.orEmpty()
        val dismissed = AppDataStore.dismissedAnnouncementsFlow.first()
        _uiState.update { it.copy(announcements = list.filter { a -> a.id.toString() !in dismissed }) }
    }
}

fun MainViewModel.dismissAnnouncement(id: Int) {
    _uiState.update { it.copy(announcements = it.announcements.filter { a -> a.id != id }) }
    viewModelScope.launch { AppDataStore.dataStore.edit { dismissAnnouncementEdit(it, id.toString()) } }
}
