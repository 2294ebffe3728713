package com.obteto.androidtv

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The app's root: holds the app state and shows the screen named by `screen`, "login" first, or
 * "startup" while a saved session is checked.
 */
@Composable
fun ObtetoApp(forceMobile: Boolean, television: Boolean) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    val activity = context as? MainActivity
    val isRemoteInput = !forceMobile
    val preferences = remember { appContext.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE) }
    val storedToken = remember { SessionTokenStore.read(appContext) }

    val screen = remember { mutableStateOf(if (storedToken != null) "startup" else "login") }
    val username = remember { mutableStateOf(preferences.getString("last_username", "").orEmpty()) }
    val password = remember { mutableStateOf("") }
    val lastError = remember { mutableStateOf("") }
    val loggingIn = remember { mutableStateOf(false) }
    val savedUsernames = remember { mutableStateOf(readSavedUsernames(preferences)) }
    val accountExpiresAt = remember { mutableStateOf("") }
    val expiryNoticeSession = remember { mutableStateOf<ExpiryNoticeSession?>(null) }
    val favoriteEntries = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val recentEntries = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val allEntries = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val liveGuides = remember { mutableStateOf<Map<String, LiveGuide>>(emptyMap()) }
    val selectedLiveChannel = remember { mutableStateOf<Entry?>(null) }
    val guideChannel = remember { mutableStateOf<Entry?>(null) }
    val vodSortByCategory = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val validatedSession = remember { mutableStateOf("") }
    val selectedSection = remember { mutableIntStateOf(0) }
    val restoreRecentFocus = remember { mutableStateOf(false) }
    val catalogArtworkVersions = remember { mutableStateOf(ArtworkRevisions()) }
    val homeReleaseRefreshKey = remember { mutableIntStateOf(0) }
    val catalogKind = remember { mutableStateOf("live") }

    // Catalogs, live TV lists, guide and refresh.

    // Details of movies and series.

    // Playback.

    // Settings, speed test and app update.
    val autoRefreshLists = remember { mutableStateOf(preferences.getBoolean(profileKey(username, "auto_refresh_lists"), true)) }
    val autoRefreshEpg = remember { mutableStateOf(preferences.getBoolean(profileKey(username, "auto_refresh_epg"), true)) }
    val browserUpdateInfo = remember { mutableStateOf<JSONObject?>(null) }
    val updateStatus = remember { mutableStateOf("") }
    val dismissedBrowserUpdateVersion = remember { mutableStateOf(preferences.getString("dismissed_update_version", null)) }
    val downloadingUpdate = remember { mutableStateOf(false) }
    val hasDownloader = remember { mutableStateOf(false) }
    // After each sign-in: earlier update downloads are cleaned and the portal asked for a newer version.
    LaunchedEffect(validatedSession.value) {
        val session = validatedSession.value
        if (session.isEmpty()) return@LaunchedEffect
        if (television) TvUpdateFiles.removeLegacyDownloads(appContext, preferences, APP_VERSION)
        checkBrowserUpdateNotice(session, browserUpdateInfo, updateStatus, screen, dismissedBrowserUpdateVersion, screen)
    }

    // The version shown stays dismissed (a required one still opens again) and home returns.
    fun dismissUpdate() {
        dismissedBrowserUpdateVersion.value = browserUpdateInfo.value?.optString("version")
        preferences.edit().putString("dismissed_update_version", dismissedBrowserUpdateVersion.value).apply()
        screen.value = "home"
    }

    // Watch states of the signed-in account, read again whenever the preferences change.
    val preferencesRevision = remember { mutableIntStateOf(0) }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> preferencesRevision.intValue++ }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        PreferenceListenerDispose(preferences, listener)
    }
    val watchLibrary = remember(username.value, preferencesRevision.intValue) {
        WatchLibrary.fromPreferences(preferences.all, profileKey(username, ""))
    }

    // Signs in with the entered credentials; a refusal stays on the login screen with its text.
    fun submitLogin(credentials: SavedCredentials? = null) {
        if (loggingIn.value) return
        loggingIn.value = true
        lastError.value = ""
        scope.launch {
            try {
                if (credentials != null) {
                    restoreSavedLogin(
                        credentials, appContext, preferences, username, accountExpiresAt, expiryNoticeSession,
                        savedUsernames, favoriteEntries, recentEntries, vodSortByCategory, password,
                        validatedSession, screen,
                    )
                } else {
                    ObtetoApi.token?.let { logoutPreviousSession(it) }
                    performLogin(
                        appContext, username, password, preferences, accountExpiresAt, expiryNoticeSession,
                        savedUsernames, favoriteEntries, recentEntries, vodSortByCategory, validatedSession,
                        screen,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                lastError.value = clientFailureMessage(error, "No se pudo iniciar sesión.")
            } finally {
                loggingIn.value = false
            }
        }
    }

    // A stored session is checked with the portal (signing in again on a 401 with saved
    // credentials) before home opens; failures and the deadline return to the login screen.
    val startupRunner = remember { SessionStartupRunner<Pair<String, JSONObject>>(scope) }
    DisposableEffect(startupRunner) { StartupRunnerDispose(startupRunner) }
    LaunchedEffect(startupRunner) {
        if (storedToken == null) return@LaunchedEffect
        startupRunner.start(
            restore = { resolveSavedSession(storedToken, SessionTokenStore.readCredentials(appContext)) },
            onReady = { (token, user) ->
                ObtetoApi.token = token
                if (token != storedToken) SessionTokenStore.save(appContext, token)
                finishLogin(
                    preferences, username, accountExpiresAt, expiryNoticeSession, savedUsernames,
                    favoriteEntries, recentEntries, vodSortByCategory, password, validatedSession, screen, user,
                )
            },
            onFailure = { error ->
                lastError.value = clientFailureMessage(error, "No se pudo recuperar la sesión.")
                screen.value = "login"
            },
            onTimeout = {
                lastError.value = "El servidor no responde. Comprueba la conexión e inténtalo de nuevo."
                screen.value = "login"
            },
        )
    }

    val expiryNotice = rememberExpiryNotice(expiryNoticeSession.value, screen.value == "home")
    CompositionLocalProvider(LocalExpiryNotice provides expiryNotice, LocalWatchLibrary provides watchLibrary) {
        Box(Modifier.fillMaxSize().background(Color(0xFF050B15))) {
            when (screen.value) {
                "startup" -> TvText(
                    "Conectando…",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 20,
                )
                "login" -> LoginScreen(
                    television = television,
                    username = username,
                    password = password,
                    error = lastError.value,
                    busy = loggingIn.value,
                    savedUsernames = savedUsernames.value,
                    onSubmit = { submitLogin() },
                    onSavedLogin = { name ->
                        SessionTokenStore.readCredentials(appContext, name)?.let { submitLogin(it) }
                            ?: run { username.value = name; lastError.value = "Escribe la contraseña de $name." }
                    },
                    onRemoveSaved = { name ->
                        SessionTokenStore.clearCredentials(appContext, name)
                        savedUsernames.value = savedUsernames.value.filterNot { it == name }
                        preferences.edit()
                            .putString("saved_usernames", org.json.JSONArray(savedUsernames.value).toString())
                            .apply()
                    },
                )
                "home" -> PortalScreen(
                    isRemoteInput = isRemoteInput,
                    session = validatedSession.value,
                    selectedSection = selectedSection,
                    restoreRecentFocus = restoreRecentFocus,
                    selectedLiveChannel = selectedLiveChannel.value,
                    liveGuides = liveGuides.value,
                    recentEntries = recentEntries.value,
                    favoriteEntries = favoriteEntries.value,
                    artwork = catalogArtworkVersions.value,
                    releaseRefreshKey = homeReleaseRefreshKey.intValue,
                    onOpenCatalog = { kind ->
                        catalogKind.value = kind
                        screen.value = "catalog"
                    },
                    onOpenSearch = { screen.value = "search" },
                    onOpenEntry = { entry -> catalogKind.value = entry.type; screen.value = "catalog" },
                    onOpenRelease = { release ->
                        catalogKind.value = if (release.kind == "movie") "movies" else "series"
                        screen.value = "catalog"
                    },
                    onExit = { activity?.finish() },
                ) { firstAction, navLeft ->
                    SettingsSection(
                        firstAction, navLeft, username, autoRefreshLists, autoRefreshEpg,
                        // Hooks for the catalog branch: its refresh status and obtetoAppRefreshLists/Epg.
                        refreshStatus = "",
                        onRefreshLists = {},
                        onRefreshEpg = {},
                        updateStatus = updateStatus.value,
                        onCheckUpdate = {
                            scope.launch {
                                try {
                                    openUpdateScreenIfNeeded(browserUpdateInfo, updateStatus, screen)
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    updateStatus.value = clientFailureMessage(error, "No se pudo comprobar si hay una nueva versión.")
                                }
                            }
                        },
                        onLogout = {
                            scope.launch {
                                logoutAction(
                                    appContext, this@Box, accountExpiresAt, expiryNoticeSession, favoriteEntries,
                                    recentEntries, allEntries, liveGuides, selectedLiveChannel, guideChannel,
                                    username, password, lastError, screen,
                                )
                            }
                        },
                    )
                }
                // Catalog screens.

                // Details screen.

                // Player screen.

                // Update screen.
                "update" -> {
                    LaunchedEffect(Unit) { checkDownloaderAvailable(appContext, hasDownloader) }
                    UpdateScreen(
                        isTelevision = television,
                        info = browserUpdateInfo.value,
                        status = updateStatus.value,
                        downloading = downloadingUpdate.value,
                        hasDownloader = hasDownloader.value,
                        // The activity starts the browser or the installer (an application context can't without a new task).
                        onDownload = {
                            scope.launch {
                                downloadUpdateOrReport(television, context, downloadingUpdate, browserUpdateInfo, updateStatus)
                            }
                        },
                        onDownloader = { updateStatus.value = AppUpdateLauncher.openOnTv(context) },
                        onDismiss = ::dismissUpdate,
                    )
                }

                else -> {
                    BackHandler { screen.value = "home" }
                    TvText("${screen.value}: ${catalogKind.value}", Modifier.align(Alignment.Center))
                }
            }
        }
    }
}
