/*
 * Lays out the settings page as one scrolling column of chip groups, switches and buttons. Shown
 * values come from three places: MainUiState for most preferences, the collected AppPreferences
 * flow for the subtitle style, and UserDataStore fields read directly for custom servers,
 * notification topics and tab order. Writes to AppDataStore go through save, which runs the
 * suspend call in the screen's coroutine scope. UserDataStore changes are made in place and
 * followed by saveSettings. The data buttons at the end hand clearing over to MainViewModel.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.AppPreferences
import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.ui.theme.accentColors
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.changeLanguage
import com.lanrelin.plus.viewmodel.clearCache
import com.lanrelin.plus.viewmodel.clearSearchHistory
import com.lanrelin.plus.viewmodel.clearWatchHistory
import com.lanrelin.plus.viewmodel.eraseAllData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subtitle sizes in sp. Labels drop the fraction, so 14f shows as "14 sp" and is parsed back to
 * 14f by removing the suffix.
 */
private val subtitleSizes = listOf(14f, 16f, 20f, 24f)
/**
 * Label and ARGB colour int pairs; -1 is the same int as 0xFFFFFFFF. If the stored colour matches
 * none of them, every colour chip is unselected.
 */
private val subtitleColors = listOf("White" to -1, "Yellow" to 0xFFFFFF00.toInt(), "Cyan" to 0xFF00FFFF.toInt())
/**
 * Label and ARGB int pairs, matched against the stored background by value. A stored value outside
 * this list selects no chip.
 */
private val subtitleBackgrounds = listOf("None" to 0, "Shadow" to 0x80000000.toInt(), "Black" to 0xFF000000.toInt())

/** Screen.Setup: the settings the app stores (AppDataStore, UserDataStore, LanguageManager) and the data it can clear. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(viewModel: MainViewModel, uiState: MainUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flow is remembered so it is built once. Collection starts at null, so the subtitle style
    // chips stay hidden until the first value arrives.
    val prefs by remember { AppDataStore.appPreferencesFlow(context) }.collectAsState(null)
    val newServer = remember { mutableStateOf("") }
    // Each save is its own coroutine in the composition scope. rememberCoroutineScope cancels it
    // if the screen leaves composition before the write ends.
    fun save(block: suspend (Context) -> Unit) { scope.launch { block(context) } }
    // Size, colour and background are saved together, from the stored style with one part changed.
    fun saveStyle(change: (AppPreferences) -> Triple<Float, Int, Int>) = save {
        // Reads the stored preferences with first() at tap time, not the rendered p, so the two
        // unchanged parts come from storage. For example, picking "20 sp" with Yellow on Black
        // stored saves (20f, Yellow, Black).
        val (size, color, background) = change(AppDataStore.appPreferencesFlow(it).first())
        AppDataStore.saveSubtitleStyle(it, size, color, background)
    }

    // Draws a titled chip group. selected decides each chip's highlight, onPick receives the
    // chosen label, and FlowRow wraps chips onto new lines when they overflow.
    @Composable
    fun choices(title: String, options: List<String>, selected: (String) -> Boolean, onPick: (String) -> Unit) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { FilterChip(selected = selected(it), onClick = { onPick(it) }, label = { Text(it) }) }
        }
    }

    // The whole row is toggleable and the Switch has no handler of its own, so a tap anywhere
    // flips the value once through onChange.
    @Composable
    fun toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
            Switch(checked = checked, onCheckedChange = null)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        // A message from the view model, when present, shows above all settings.
        uiState.settingsMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        // The label is compared with uiState.themeMode, so the stored mode must equal one of these
        // exact strings to be highlighted.
        choices("Theme", listOf("System", "Dark", "Light"), { it == uiState.themeMode }) { mode -> save { AppDataStore.saveThemeMode(it, mode) } }
        // Accent chips follow the key order of accentColors, and the chosen key name is what gets
        // saved.
        choices("Accent colour", accentColors.keys.toList(), { it == uiState.accentColor }) { name -> save { AppDataStore.saveAccentColor(it, name) } }

        Text("Language", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection matches on display name, while the action receives the language code.
            LanguageManager.SUPPORTED_LANGUAGES.forEach { language ->
                FilterChip(
                    selected = language.displayName == uiState.languagePreference,
                    onClick = LanguageChangeAction(viewModel::changeLanguage, language.code),
                    label = { Text(language.displayName) }
                )
            }
        }

        // Quality labels are saved exactly as shown, for example "Auto (Best)", and highlighted by
        // the same string.
        choices("Playback quality", listOf("Auto (Best)", "1080p", "720p", "480p"), { it == uiState.playbackQuality }) { q -> save { AppDataStore.savePlaybackQuality(it, q) } }
        // A chip is highlighted when its label matches the server at the stored index; an index
        // out of range highlights none. Saving maps the label back with indexOfFirst, so servers
        // sharing a label all save the first one's index.
        val servers = getMovieTvPlayerSources()
        choices("Default server", servers.map { it.label }, { servers.getOrNull(uiState.defaultServerIndex)?.label == it }) { label ->
            save { AppDataStore.saveDefaultServerIndex(it, servers.indexOfFirst { s -> s.label == label }) }
        }

        Text("My servers", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        // toList iterates over a new list, so Remove can change UserDataStore's collection without
        // disturbing this loop.
        UserDataStore.userCustomServers.toList().forEach { domain ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(domain, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                TextButton(onClick = { UserDataStore.removeUserCustomServer(domain) }) { Text("Remove") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newServer.value, { newServer.value = it }, Modifier.weight(1f), label = { Text("Server domain") }, singleLine = true)
            // The typed text goes to addUserCustomServer as entered, and the field is emptied
            // right after.
            TextButton(onClick = { UserDataStore.addUserCustomServer(newServer.value); newServer.value = "" }) { Text("Add") }
        }

        Text("Subtitles", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        // Toggles backed by AppDataStore show the uiState value and write through save. The switch
        // follows once the new value comes back through uiState.
        toggle("Show subtitles", uiState.subtitlesEnabled) { on -> save { AppDataStore.saveSubtitlesEnabled(it, on) } }
        // Shown only after preferences load. The chips read p for their highlight, while saving
        // reads storage again inside saveStyle.
        prefs?.let { p ->
            choices("Subtitle size", subtitleSizes.map { "${it.toInt()} sp" }, { it == "${p.subtitleFontSize.toInt()} sp" }) { label ->
                saveStyle { s -> Triple(label.removeSuffix(" sp").toFloat(), s.subtitleColor, s.subtitleBackgroundColor) }
            }
            // A colour chip is selected when its pair's value equals the stored colour. The label
            // only locates the pair, both here and when saving.
            choices("Subtitle colour", subtitleColors.map { it.first }, { name -> subtitleColors.any { it.first == name && it.second == p.subtitleColor } }) { name ->
                saveStyle { s -> Triple(s.subtitleFontSize, subtitleColors.first { c -> c.first == name }.second, s.subtitleBackgroundColor) }
            }
            // Same matching as colour, applied to the stored background int.
            choices("Subtitle background", subtitleBackgrounds.map { it.first }, { name -> subtitleBackgrounds.any { it.first == name && it.second == p.subtitleBackgroundColor } }) { name ->
                saveStyle { s -> Triple(s.subtitleFontSize, s.subtitleColor, subtitleBackgrounds.first { c -> c.first == name }.second) }
            }
        }

        Text("Notifications", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        toggle("Allow notifications", uiState.notificationsEnabled) { on -> save { AppDataStore.saveNotificationsEnabled(it, on) } }
        // Topic flags are plain UserDataStore fields. Each flip writes the field, then persists
        // everything with saveSettings.
        toggle("New movies", UserDataStore.notifyNewMovies) { UserDataStore.notifyNewMovies = it; UserDataStore.saveSettings() }
        toggle("New TV shows", UserDataStore.notifyNewTvShows) { UserDataStore.notifyNewTvShows = it; UserDataStore.saveSettings() }
        toggle("New anime", UserDataStore.notifyNewAnime) { UserDataStore.notifyNewAnime = it; UserDataStore.saveSettings() }
        toggle("Likes", UserDataStore.notifyLikes) { UserDataStore.notifyLikes = it; UserDataStore.saveSettings() }
        toggle("Replies", UserDataStore.notifyReplies) { UserDataStore.notifyReplies = it; UserDataStore.saveSettings() }
        toggle("Mentions", UserDataStore.notifyMentions) { UserDataStore.notifyMentions = it; UserDataStore.saveSettings() }

        Text("Display", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        // Like the other AppDataStore toggles, these show uiState values and save asynchronously.
        toggle("Reduced motion", uiState.reducedMotion) { on -> save { AppDataStore.saveReducedMotion(it, on) } }
        toggle("Start trailers muted", uiState.startTrailersMuted) { on -> save { AppDataStore.saveStartTrailersMuted(it, on) } }

        Text("Bottom bar order", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        // Move up removes the tab at index and inserts it at index-1. From [A, B, C], tapping B
        // gives [B, A, C]. The first row is disabled, since index-1 would be -1. The loop iterates
        // over a toList copy while the list itself is changed.
        UserDataStore.navTabOrder.toList().forEachIndexed { index, tab ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Numbered from 1, so index 0 reads "1.".
                Text("${index + 1}. $tab", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                TextButton(enabled = index > 0, onClick = {
                    UserDataStore.navTabOrder.add(index - 1, UserDataStore.navTabOrder.removeAt(index))
                    UserDataStore.saveSettings()
                }) { Text("Move up") }
            }
        }

        Text("Data", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        // Each data button calls the view model directly, with no dialog in between.
        OutlinedButton(onClick = { viewModel.clearCache() }, Modifier.fillMaxWidth()) { Text("Clear cache") }
        OutlinedButton(onClick = { viewModel.clearWatchHistory() }, Modifier.fillMaxWidth()) { Text("Clear watch history") }
        OutlinedButton(onClick = { viewModel.clearSearchHistory() }, Modifier.fillMaxWidth()) { Text("Clear search history") }
        OutlinedButton(onClick = { viewModel.eraseAllData() }, Modifier.fillMaxWidth()) { Text("Erase all data") }
    }
}
