/*
 * The single activity that hosts the Compose UI. On creation it registers a receiver for
 * picture-in-picture control broadcasts, initialises the data singletons, restores any saved
 * session and checks it with the server, routes the launch intent, and starts a chain of
 * permission prompts. A coroutine collects the view model's UI state to apply the chosen locale
 * and refresh the picture-in-picture parameters. buildPipParams builds those parameters with three
 * remote actions that broadcast back to pipReceiver. onResume re-arms the API client's token and
 * unauthorized-access callback, and onDestroy removes that callback only if it is still the one
 * this instance installed.
 */
package com.lanrelin.plus

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Badge
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.ImdbServerLoader
import com.lanrelin.plus.data.ServerLoader
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.ui.lanrelinApp
import com.lanrelin.plus.ui.theme.lanrelinTheme
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openFootballHome
import com.lanrelin.plus.viewmodel.openMatchDetail
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val viewModel: MainViewModel by viewModels()
    private lateinit var prefs: SharedPreferences
    /**
     * Holds the exact callback this instance assigned to ApiClient.onUnauthorizedAccess. onDestroy
     * compares it by reference, so a handler installed later by another activity instance is left
     * in place.
     */
    private var unauthorizedHandler: Any? = null

    /**
     * Whatever the answer, the chain moves on to the location step, so a denial still leads to the
     * location and media prompts. The requested flag is also written right after launching, so a
     * denied prompt is not shown again on the next start.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            prefs.edit().putBoolean("notification_permission_requested", true).apply()
        } else {
            Toast.makeText(this, "Notifications disabled. You can enable them later in settings.", Toast.LENGTH_LONG).show()
        }
        requestLocationPermissionIfNeeded()
    }

    /**
     * Fine and coarse location are asked for together, and any single grant, such as coarse only,
     * is enough to refresh the location. The media step follows in every case.
     */
    private val requestLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val isGranted = permissions.values.any { it }
        if (isGranted) {
            viewModel.updateLocation()
        }
        requestMediaPermissionsIfNeeded()
    }

    /**
     * The media flag is stored before the answers are checked, so a full or partial denial is
     * never prompted again at a later launch. The toast appears if even one requested permission
     * was refused.
     */
    private val requestMediaPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        prefs.edit().putBoolean("media_permission_requested", true).apply()
        val allGranted = permissions.values.all { it }
        if (!allGranted) {
            Toast.makeText(this, "Some media permissions were denied. You can enable them later in Settings.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each setup call in onCreate is wrapped in runCatching, so a failure in one initialiser
        // does not stop the rest of onCreate.
        runCatching { enableEdgeToEdge() }

        // Register PiP receiver
        runCatching {
            // These three actions are the same ones buildPipParams puts on its broadcast intents,
            // and setPackage limits those intents to this app. That is why the receiver can be
            // registered as not exported.
            val filter = android.content.IntentFilter().apply {
                addAction("com.lanrelin.plus.ACTION_PIP_PLAY_PAUSE")
                addAction("com.lanrelin.plus.ACTION_PIP_REWIND")
                addAction("com.lanrelin.plus.ACTION_PIP_FAST_FORWARD")
            }
            androidx.core.content.ContextCompat.registerReceiver(
                this,
                pipReceiver,
                filter,
                // ContextCompat requires an export flag on every API level
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        // SharedPreferences for one-time permission request
        prefs = getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)

        // Initialize server loader
        runCatching { ServerLoader.init(this) }
        runCatching { ImdbServerLoader.init(this) }

        // Initialize user data store
        runCatching { UserDataStore.init(this) }
        runCatching { com.lanrelin.plus.data.LanguageManager.init(this) }

        createNotificationChannel()
        // Refreshing ads and initialising native ads run one after the other in a coroutine tied
        // to this activity's lifecycle. Startup does not wait for them, and they are cancelled if
        // the activity is destroyed.
        lifecycleScope.launch { com.lanrelin.plus.data.AdManager(this@MainActivity).refreshAds(); com.lanrelin.plus.data.NativeAdController.initialize(this@MainActivity) }

        runCatching {
            // If the UI mode service is unavailable, the cast yields null, the comparison is
            // false, and the app is treated as non-TV.
            val uiModeManager = getSystemService(android.content.Context.UI_MODE_SERVICE) as? android.app.UiModeManager
            viewModel.setIsTv(uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
        }
        
        // Restore the saved session if the user is logged in
        val sessionManager = SessionManager(this)
        // The stored session is copied into the API client and the user store synchronously,
        // before the intent is routed and the UI is set. Both therefore start in the logged-in
        // state, and the server check follows asynchronously.
        if (sessionManager.isLoggedIn()) {
            val token = sessionManager.getToken()
            ApiClient.token = token
            UserDataStore.isLoggedIn = true
            UserDataStore.userId = sessionManager.getUserId()
            UserDataStore.displayName = sessionManager.getDisplayName() ?: ""
            UserDataStore.avatarUrl = sessionManager.getAvatarUrl()
            UserDataStore.email = sessionManager.getEmail() ?: ""
            UserDataStore.isKidsMode = sessionManager.isKidsMode()

            // Inside one coroutine, local caches load first, then guest data syncs, then the
            // feature gate refreshes. Each step finishes before the profile request starts.
            lifecycleScope.launch {
                // Load local caches
                UserDataStore.loadAllUserData()
                viewModel.syncGuestData()
                FeatureGate.refresh(this@MainActivity, token)

                // Fetch profile details at startup, including Kid lock status
                try {
                    // A null response leaves the restored session untouched. Any exception,
                    // including malformed JSON, reaches the catch below, which logs it and also
                    // keeps the session.
                    val resultStr = ApiClient.verifyToken()
                    if (resultStr != null) {
                        val json = JSONObject(resultStr)
                        
                        // Verify token valid state
                        if (json.has("valid") && !json.optBoolean("valid", true)) {
                            sessionManager.logout()
                            UserDataStore.clear()
                            ApiClient.token = null
                            FeatureGate.reset()
                            viewModel.openLogin()
                            return@launch
                        }
                        
                        // The profile is updated when valid is true or a username is present. A
                        // missing string key falls back to the value already in the store.
                        // is_admin is read as an integer, so only 1 makes the user an admin.
                        if (json.optBoolean("valid", false) || json.has("username")) {
                            UserDataStore.username = json.optString("username", UserDataStore.username)
                            UserDataStore.email = json.optString("email", UserDataStore.email)
                            UserDataStore.isAdmin = json.optInt("is_admin", 0) == 1
                            UserDataStore.isPremium = json.optBoolean("is_premium", false)
                            UserDataStore.verificationColor = json.optString("verification_color", UserDataStore.verificationColor ?: "#098999")
                            UserDataStore.subscriptionExpiresAt = json.optString("subscription_expires_at", "")
                            
                            // The kid flag goes into both store fields and is persisted in the
                            // session. The next cold start then restores kids mode before the
                            // server answers.
                            val isKid = json.optBoolean("is_kid", false)
                            UserDataStore.isKidsMode = isKid
                            UserDataStore.isKid = isKid
                            
                            SessionManager(this@MainActivity).setKidsMode(isKid)
                            UserDataStore.hasKidsPin = json.optBoolean("has_kids_pin", false)
                            
                            // A missing key gives an empty string, and the literal text "null" is
                            // treated the same way; either case leaves the kids avatar null.
                            val kidsAvatarRaw = json.optString("kids_avatar_url")
                            UserDataStore.kidsAvatarUrl = if (kidsAvatarRaw.isNullOrBlank() || kidsAvatarRaw == "null") null else kidsAvatarRaw
                            
                            if (json.has("badges")) {
                                val badgesArr = json.optJSONArray("badges")
                                if (badgesArr != null) {
                                    // The TypeToken keeps the generic list type for Gson. The
                                    // stored badges are replaced only when parsing yields a list,
                                    // so a missing or non-array badges field keeps the old badges.
                                    val badges = Gson().fromJson<List<Badge>>(badgesArr.toString(), object : TypeToken<List<Badge>>() {}.type)
                                    if (badges != null) {
                                        UserDataStore.badges.clear()
                                        UserDataStore.badges.addAll(badges)
                                    }
                                }
                            }
                            
                            // Persists the settings once, after every profile field above has been
                            // written.
                            UserDataStore.saveSettings()
                        }
                    }
                } catch (e: Exception) {
                    // Keep the session on network errors
                    android.util.Log.e("Auth", "Network error on startup, keeping session.", e)
                }
            }
        }

        // Process deep link or intent
        handleIntent(intent)

        // Starts the permission chain. Each later step is triggered by the previous step's result
        // callback or its already-granted branch, so this one call covers notification, location
        // and media.
        requestNotificationPermissionIfNeeded()
        // Location is updated here even before any prompt answer. The location result callback
        // calls it again after a grant.
        viewModel.updateLocation()

        // Apply the language preference and PiP state on every UI state change
        lifecycleScope.launch {
            // collectLatest cancels an unfinished block when a newer state arrives. The locale is
            // looked up first by display name in SUPPORTED_LANGUAGES, then by the fixed names
            // below, and otherwise defaults to "en". For example, "Français", if absent from that
            // list, maps to "fr".
            viewModel.uiState.collectLatest { state ->
                val localeTag = com.lanrelin.plus.data.LanguageManager.SUPPORTED_LANGUAGES.firstOrNull { it.displayName == state.languagePreference }?.code ?: when (state.languagePreference) {
                    "Français" -> "fr"
                    "Arabic" -> "ar"
                    "Spanish" -> "es"
                    "Hindi" -> "hi"
                    "Russian" -> "ru"
                    "Japanese" -> "ja"
                    "Korean" -> "ko"
                    "Swahili" -> "sw"
                    else -> "en"
                }
                // updateLocale only rewrites the configuration when the language differs, so most
                // state emissions leave resources unchanged.
                updateLocale(localeTag)

                // Auto-enter is allowed while a full player screen is shown, or while the mini
                // player is active and has an item. This is the same rule buildPipParams uses when
                // forceEnable is null.
                val isPlayerScreen = state.currentScreen is Screen.Player || state.currentScreen is Screen.OfflinePlayer || 
                                     state.currentScreen is Screen.LocalPlayer || state.currentScreen is Screen.AnimePlayer || 
                                     state.currentScreen is Screen.LiveTVPlayer
                val isMiniPlayerActive = state.isMiniPlayerActive && state.miniPlayerItem != null
                val shouldEnablePip = isPlayerScreen || isMiniPlayerActive
                // When no player is attached, this is false and the picture-in-picture button is
                // built as Play.
                val isActuallyPlaying = viewModel.activeExoPlayer?.isPlaying == true
                
                updatePipActions(isActuallyPlaying, forceEnable = shouldEnablePip)
            }
        }
        
        setContent {
            // Reading state through collectAsState recomposes the theme whenever themeMode or
            // accentColor changes.
            val settings = viewModel.uiState.collectAsState().value
            lanrelinTheme(settings.themeMode, settings.accentColor) {
                lanrelinApp(viewModel = viewModel)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        
        // Fall back to the stored token if the client has none
        val sessionManager = SessionManager(this)
        // The in-memory token is preferred and the stored one is the fallback. A blank or null
        // result is not written back, so the client token stays as it was.
        var token = ApiClient.token
        if (token == null) {
            token = sessionManager.getToken()
        }
        if (!token.isNullOrBlank()) {
            ApiClient.token = token
        }
        
        // Listen for global unauthorized failure responses
        ApiClient.onUnauthorizedAccess = {
            // ApiClient calls this from an IO thread; the toast and the screen change need the main one.
            runOnUiThread {
            // Acts only when the store reports a logged-in user; otherwise the callback does
            // nothing. The store, session, token and feature gate are cleared before the toast and
            // the switch to the login screen.
            if (UserDataStore.isLoggedIn) {
                UserDataStore.clear()
                sessionManager.logout()
                ApiClient.token = null
                FeatureGate.reset()
                Toast.makeText(this@MainActivity, "Session expired or account restricted.", Toast.LENGTH_LONG).show()
                viewModel.openLogin()
            }
            }
        }
        // Each resume installs a new lambda, and this overwrites the previous reference so that
        // onDestroy compares against the latest one.
        unauthorizedHandler = ApiClient.onUnauthorizedAccess
        
        // The gate is refreshed on every resume with whichever token was found, which may be null
        // for a guest.
        FeatureGate.refresh(this, token)
        
        // Refresh notifications on resume
        if (UserDataStore.isLoggedIn && !token.isNullOrBlank()) {
            lifecycleScope.launch {
                UserDataStore.loadNotifications()
            }
        }
    }

    /**
     * Notification channels exist only from API O. Creating a channel again with the same id on
     * every onCreate does not reset the user's settings for it.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                val name = "LanreLin Updates"
                val descriptionText = "Notifications about new content and social activity"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel("lanrelin_notifications", name, importance).apply {
                    description = descriptionText
                }
                val notificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as? NotificationManager
                notificationManager?.createNotificationChannel(channel)
            }
        }
    }

    /**
     * The default JVM locale is set on every call, but resources are updated only when the current
     * first locale's language differs. For example, with "en-US" active and code "en", nothing is
     * rewritten. Any failure is swallowed by runCatching.
     */
    fun updateLocale(languageCode: String) {
        runCatching {
            val locale = java.util.Locale(languageCode)
            java.util.Locale.setDefault(locale)
            val config = resources.configuration
            
            // Only update configuration if the language changes
            if (config.locales != null && !config.locales.isEmpty) {
                val currentLocale = config.locales[0]
                if (currentLocale?.language != languageCode) {
                    config.setLocale(locale)
                    resources.updateConfiguration(config, resources.displayMetrics)
                }
            }
        }
    }
    
    /**
     * When a player is attached, its state is changed directly and play/pause rebuilds the
     * parameters so the icon flips. Otherwise each request goes to the view model. Rewind clamps
     * at zero: 4000 ms becomes -6000, then 0. Forward clamps to the duration only when it is
     * positive: 95000 of 100000 becomes 105000, then 100000.
     */
    private val pipReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
            when (intent?.action) {
                "com.lanrelin.plus.ACTION_PIP_PLAY_PAUSE" -> {
                    val exo = viewModel.activeExoPlayer
                    if (exo != null) {
                        if (exo.isPlaying) {
                            exo.pause()
                            // forceEnable is left null here, so whether auto-enter stays on is
                            // recomputed from the current screen state.
                            updatePipActions(false)
                        } else {
                            exo.play()
                            updatePipActions(true)
                        }
                    } else {
                        viewModel.togglePipPlayPause()
                    }
                }
                "com.lanrelin.plus.ACTION_PIP_REWIND" -> {
                    val exo = viewModel.activeExoPlayer
                    if (exo != null) {
                        val newPos = exo.currentPosition - 10000L
                        exo.seekTo(if (newPos < 0) 0 else newPos)
                    } else {
                        viewModel.pipSeekBackward(10000L)
                    }
                }
                "com.lanrelin.plus.ACTION_PIP_FAST_FORWARD" -> {
                    val exo = viewModel.activeExoPlayer
                    if (exo != null) {
                        val duration = exo.duration
                        var newPos = exo.currentPosition + 10000L
                        if (duration > 0 && newPos > duration) {
                            newPos = duration
                        }
                        exo.seekTo(newPos)
                    } else {
                        viewModel.pipSeekForward(10000L)
                    }
                }
            }
        }
    }

    /**
     * Runs only on API O or later on devices that report the picture-in-picture feature. The
     * collector always passes forceEnable, and the receiver leaves it null. Exceptions are printed
     * and otherwise ignored.
     */
    fun updatePipActions(isPlaying: Boolean, forceEnable: Boolean? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                val params = buildPipParams(isPlaying, forceEnable) ?: return
                setPictureInPictureParams(params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true only when the system reports it entered picture-in-picture mode. Returns false
     * on older API levels, when the feature is missing, or when an exception occurs.
     */
    fun enterPipIfSupported(isPlaying: Boolean = true): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                val params = buildPipParams(isPlaying) ?: return false
                return enterPictureInPictureMode(params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Builds three actions in the order rewind, play/pause, forward. The play/pause broadcast is
     * the same in both states; only its icon and label follow isPlaying. The aspect ratio is fixed
     * at 16:9.
     */
    private fun buildPipParams(isPlaying: Boolean, forceEnable: Boolean? = null): android.app.PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        
        val rewindIntent = android.content.Intent("com.lanrelin.plus.ACTION_PIP_REWIND").setPackage(packageName)
        val rewindPendingIntent = android.app.PendingIntent.getBroadcast(
            this, 101, rewindIntent, 
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val rewindAction = android.app.RemoteAction(
            android.graphics.drawable.Icon.createWithResource(this, android.R.drawable.ic_media_rew),
            "Rewind 10s", "Rewind 10s", rewindPendingIntent
        )
        
        val playPauseIntent = android.content.Intent("com.lanrelin.plus.ACTION_PIP_PLAY_PAUSE").setPackage(packageName)
        val playPausePendingIntent = android.app.PendingIntent.getBroadcast(
            this, 102, playPauseIntent, 
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val playPauseAction = android.app.RemoteAction(
            android.graphics.drawable.Icon.createWithResource(this, if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play),
            if (isPlaying) "Pause" else "Play", if (isPlaying) "Pause" else "Play", playPausePendingIntent
        )
        
        val ffIntent = android.content.Intent("com.lanrelin.plus.ACTION_PIP_FAST_FORWARD").setPackage(packageName)
        val ffPendingIntent = android.app.PendingIntent.getBroadcast(
            this, 103, ffIntent, 
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val ffAction = android.app.RemoteAction(
            android.graphics.drawable.Icon.createWithResource(this, android.R.drawable.ic_media_ff),
            "Forward 10s", "Forward 10s", ffPendingIntent
        )
        
        val builder = android.app.PictureInPictureParams.Builder()
            .setAspectRatio(android.util.Rational(16, 9))
            .setActions(listOf(rewindAction, playPauseAction, ffAction))
        
        // A non-null forceEnable overrides the value computed from the current screen state.
        val currentState = viewModel.uiState.value
        val isPlayerScreen = currentState.currentScreen is Screen.Player || 
                             currentState.currentScreen is Screen.OfflinePlayer || 
                             currentState.currentScreen is Screen.LocalPlayer || 
                             currentState.currentScreen is Screen.AnimePlayer || 
                             currentState.currentScreen is Screen.LiveTVPlayer
        val isMiniPlayerActive = currentState.isMiniPlayerActive && currentState.miniPlayerItem != null
        val shouldEnable = forceEnable ?: (isPlayerScreen || isMiniPlayerActive)
        
        // Auto-enter and seamless resize exist only from API S. Below that, picture-in-picture is
        // entered only through enterPipIfSupported in onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(shouldEnable)
            builder.setSeamlessResizeEnabled(shouldEnable)
        }
        
        return builder.build()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Passes the mode to the view model so the UI can adapt while in the small window.
        viewModel.setIsInPipMode(isInPictureInPictureMode)
    }

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        // On a full player screen, picture-in-picture starts directly. With an active mini player,
        // the player is expanded first so the window shows the full player. In both cases the
        // button is built as Pause, because isPlaying is passed as true.
        super.onUserLeaveHint()
        val isPlayerScreen = viewModel.uiState.value.currentScreen is Screen.Player || 
                             viewModel.uiState.value.currentScreen is Screen.OfflinePlayer || 
                             viewModel.uiState.value.currentScreen is Screen.LocalPlayer || 
                             viewModel.uiState.value.currentScreen is Screen.AnimePlayer || 
                             viewModel.uiState.value.currentScreen is Screen.LiveTVPlayer
        val isMiniPlayerActive = viewModel.uiState.value.isMiniPlayerActive && viewModel.uiState.value.miniPlayerItem != null
        
        if (isPlayerScreen) {
            enterPipIfSupported(isPlaying = true)
        } else if (isMiniPlayerActive) {
            viewModel.expandFromMiniPlayer()
            enterPipIfSupported(isPlaying = true)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The callback is replaced with an empty one only if it is still this instance's lambda. A
        // newer activity that already installed its own handler keeps it.
        if (unauthorizedHandler != null && ApiClient.onUnauthorizedAccess === unauthorizedHandler) {
            ApiClient.onUnauthorizedAccess = {}
        }
        unauthorizedHandler = null
        try {
            // Registration in onCreate ran inside runCatching and may not have happened.
            // unregisterReceiver throws for a receiver that is not registered, hence the try.
            unregisterReceiver(pipReceiver)
        } catch (e: Exception) {}
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // New intents go through the same routing as the launch intent.
        handleIntent(intent)
    }

    /**
     * The checks run in a fixed order, and the first match returns: a video file view, a sports
     * deep link, the premium success link, web or app-scheme links, then notification extras.
     * Moving a check changes which handler wins.
     */
    private fun handleIntent(intent: Intent) {
        // Open video files passed in from other apps
        if (intent.action == Intent.ACTION_VIEW && intent.type?.startsWith("video/") == true) {
            val uri = intent.data
            if (uri != null) {
                viewModel.openLocalPlayer(uri)
                return
            }
        }

        // livetv://sports/<sport>/<league>?id= opens the match, or the sports list without an id
        com.lanrelin.plus.deepLink.DeepLinkHandler.parse(intent.data)?.takeIf { it.category == "sports" }?.let { target ->
            target.matchId?.let { viewModel.openMatchDetail(it) } ?: viewModel.openFootballHome()
            // This return sits inside let, so it runs only when the link parsed to a sports
            // target.
            return
        }

        // Handle Patreon premium deep link
        intent.data?.let { uri ->
            if (uri.toString() == "lanrelin://premium/success" || (uri.scheme == "lanrelin" && uri.host == "premium" && uri.path == "/success")) {
                // The toast shows at once while verification runs in a coroutine. The return below
                // ends routing whether or not verification succeeds.
                android.widget.Toast.makeText(this, "Verifying Patreon subscription...", android.widget.Toast.LENGTH_LONG).show()
                lifecycleScope.launch {
                    try {
                        // Reload user status
                        val result = ApiClient.verifyToken()
                        // Applies the same profile update as at startup, plus display_name. Unlike
                        // startup, an explicit valid false does not log the user out here.
                        if (result != null) {
                            val json = JSONObject(result)
                            if (json.optBoolean("valid", false) || json.has("username")) {
                                UserDataStore.username = json.optString("username", UserDataStore.username)
                                UserDataStore.email = json.optString("email", UserDataStore.email)
                                UserDataStore.displayName = json.optString("display_name", UserDataStore.displayName)
                                UserDataStore.isAdmin = json.optInt("is_admin", 0) == 1
                                UserDataStore.isPremium = json.optBoolean("is_premium", false)
                                UserDataStore.verificationColor = json.optString("verification_color", UserDataStore.verificationColor ?: "#098999")
                                UserDataStore.subscriptionExpiresAt = json.optString("subscription_expires_at", "")
                                
                                val isKid = json.optBoolean("is_kid", false)
                                UserDataStore.isKidsMode = isKid
                                UserDataStore.isKid = isKid
                                
                                SessionManager(this@MainActivity).setKidsMode(isKid)
                                UserDataStore.hasKidsPin = json.optBoolean("has_kids_pin", false)
                                
                                val kidsAvatarRaw = json.optString("kids_avatar_url")
                                UserDataStore.kidsAvatarUrl = if (kidsAvatarRaw.isNullOrBlank() || kidsAvatarRaw == "null") null else kidsAvatarRaw
                                
                                if (json.has("badges")) {
                                    val badgesArr = json.optJSONArray("badges")
                                    if (badgesArr != null) {
                                        val badges = Gson().fromJson<List<Badge>>(badgesArr.toString(), object : TypeToken<List<Badge>>() {}.type)
                                        if (badges != null) {
                                            UserDataStore.badges.clear()
                                            UserDataStore.badges.addAll(badges)
                                        }
                                    }
                                }
                                
                                UserDataStore.saveSettings()
                            }
                        }
                        
                        // Uses the client token, or the stored one if the client has none, so the
                        // gate refresh has a token when one exists.
                        val activeToken = ApiClient.token ?: SessionManager(this@MainActivity).getToken()
                        FeatureGate.refresh(this@MainActivity, activeToken)
                        
                        // Premium counts as active if any of the three sources says so.
                        if (UserDataStore.isPremium || FeatureGate.isPremium.value || UserDataStore.hasPremiumAccess) {
                            android.widget.Toast.makeText(this@MainActivity, "Premium Activated! Welcome.", android.widget.Toast.LENGTH_LONG).show()
                        } else {
                            android.widget.Toast.makeText(this@MainActivity, "Patreon is still processing your subscription. Please check back in a minute.", android.widget.Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("Patreon", "Error verifying Patreon subscription", e)
                        // Any failure shows the same still-processing message as a non-premium
                        // result.
                        android.widget.Toast.makeText(this@MainActivity, "Patreon is still processing your subscription. Please check back in a minute.", android.widget.Toast.LENGTH_LONG).show()
                    }
                }
                return
            }
        }

        // http and https links open the whole URI in the web view. The app's own scheme opens one
        // of three sections by host, and an unknown host falls through to the extras below.
        intent.data?.let { uri ->
            when (uri.scheme) {
                "http", "https" -> {
                    viewModel.openWebView(uri.toString())
                    return
                }
                "cinebetaplus" -> {
                    when (uri.host) {
                        "ott" -> {
                            viewModel.openOtt()
                            return
                        }
                        "library" -> {
                            viewModel.openLibrary()
                            return
                        }
                        "downloads" -> {
                            viewModel.openDownloads()
                            return
                        }
                    }
                }
            }
        }

        // Each extra has an alternate key. mediaType falls back to the type value, so an intent
        // carrying only type "movie" and a media id routes with media type "movie".
        val screen = intent.getStringExtra("screen")
        val type = intent.getStringExtra("notification_type") ?: intent.getStringExtra("type")
        val mediaId = intent.getStringExtra("media_id") ?: intent.getStringExtra("mediaId")
        val mediaType = intent.getStringExtra("media_type") ?: intent.getStringExtra("mediaType") ?: type
        val autoPlay = intent.getBooleanExtra("autoPlay", false)
        val openUrl = intent.getStringExtra("open_url")
        
        // A live-match push (LanreLinMessagingService) carries the match as "matchId"
        intent.getStringExtra("matchId")?.let { viewModel.openMatchDetail(it); return }

        // Screen-based routes are checked before media ids, so a messages or collab screen wins
        // even if a media id is present.
        if (screen == "messages" || mediaType == "system_message") {
            viewModel.openMessages()
            return
        }
        
        if (screen == "collab" || screen == "library_collab" || screen == "library" || mediaType == "collab_invite") {
            viewModel.openCollab()
            return
        }

        // Check short drama types
        if (mediaType == "short_drama" || mediaType == "shortdrama" || type == "new_short_drama" || type == "short_drama_mention" || type == "short_drama_reply") {
            // The source is chosen by id prefix: "reelshort_42" becomes "reelshort", and "abc"
            // becomes "dramabox". Playback starts at episode 1 with a fixed title. Without an id,
            // routing continues to the generic handling below.
            if (!mediaId.isNullOrBlank()) {
                val source = if (mediaId.startsWith("lanrelin_") || mediaId.startsWith("reelshort_")) {
                    "reelshort"
                } else {
                    "dramabox"
                }
                viewModel.playShortDramaEpisode(source, mediaId, "Short Drama", 1)
                return
            }
        }

        // The generic route needs both an id and a type. Otherwise the open_url query is parsed;
        // for example, a query with id=5 and type=tv routes id 5 as tv without autoplay. Parse
        // failures are ignored.
        if (mediaId != null && mediaType != null) {
            viewModel.handleDeepLink(mediaId, mediaType, autoPlay, openUrl)
        } else if (!openUrl.isNullOrEmpty()) {
            try {
                val uri = android.net.Uri.parse(openUrl)
                val parsedId = uri.getQueryParameter("mediaId") ?: uri.getQueryParameter("id")
                val parsedType = uri.getQueryParameter("mediaType") ?: uri.getQueryParameter("type")
                if (parsedId != null && parsedType != null) {
                    viewModel.handleDeepLink(parsedId, parsedType, false, openUrl)
                }
            } catch (e: Exception) {}
        }
    }
    /**
     * Below API 33, notifications need no runtime grant, so the chain goes straight to location.
     * The launch call returns before the user answers, so the flag is stored immediately; the
     * location step then waits for the result callback.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestLocationPermissionIfNeeded()
            return
        }

        // Check if already granted
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED -> {
                prefs.edit().putBoolean("notification_permission_requested", true).apply()
                requestLocationPermissionIfNeeded()
            }
            prefs.getBoolean("notification_permission_requested", false) -> {
                requestLocationPermissionIfNeeded()
            }
            else -> {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                prefs.edit().putBoolean("notification_permission_requested", true).apply()
            }
        }
    }

    private fun requestLocationPermissionIfNeeded() {
        val perms = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val notGranted = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // If either location permission is missing, both are requested. Only when both are already
        // granted does the chain move directly to media.
        if (notGranted.isNotEmpty()) {
            requestLocationPermissionLauncher.launch(perms)
        } else {
            requestMediaPermissionsIfNeeded()
        }
    }

    private fun requestMediaPermissionsIfNeeded() {
        // API 33 and later use the three per-type media permissions; older versions use the
        // storage permission.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        
        val notGranted = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        
        // Only the missing permissions are requested, and only once, because of the stored flag.
        // When all are already granted, the flag is still set, so a later revocation is not
        // prompted again.
        if (notGranted.isNotEmpty()) {
            if (!prefs.getBoolean("media_permission_requested", false)) {
                requestMediaPermissionsLauncher.launch(notGranted.toTypedArray())
                prefs.edit().putBoolean("media_permission_requested", true).apply()
            }
        } else {
            prefs.edit().putBoolean("media_permission_requested", true).apply()
        }
    }
}
