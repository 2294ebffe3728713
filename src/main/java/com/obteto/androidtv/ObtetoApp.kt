package com.obteto.androidtv

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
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
    // What the player screen plays: a live channel (selectedLiveChannel) or a movie or episode
    // (vodPlaybackRequest), from the portal or a downloaded file.
    val vodPlaybackRequest = remember { mutableStateOf<JSONObject?>(null) }
    val playingLocalDownload = remember { mutableStateOf(false) }
    val localPlaybackUri = remember { mutableStateOf<Uri?>(null) }
    val playerEntry = remember { mutableStateOf<Entry?>(null) }
    val playerChannels = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val playerReturnScreen = remember { mutableStateOf("home") }
    // One player for live TV, from a channel's preview to full screen and back; on television its
    // video is drawn under the screens, where the preview leaves room for it.
    val liveSession = remember { TvLivePlaybackSession { createPlaybackPlayer(appContext, true, television) } }
    val livePlacement = remember {
        if (isRemoteInput) {
            TvLiveVideoPlacement(VodVideoSize.from(preferences.getString("video_size", null)), preferences.getFloat("video_zoom", 1f))
        } else {
            null
        }
    }
    DisposableEffect(liveSession) { TvLiveSessionDispose(liveSession) }
    val liveOnScreen = when (screen.value) {
        "catalog" -> catalogKind.value == "live"
        "player" -> playerEntry.value?.type == "live"
        else -> false
    }
    // Leaving live TV frees its player (and its decoder) for what plays next.
    LaunchedEffect(liveOnScreen) { if (!liveOnScreen) liveSession.close() }

    // Plays an entry full screen: a live channel (channel keys then step through [channels]), a
    // movie or an episode; it joins the recently watched.
    fun playEntry(entry: Entry, channels: List<Entry> = allEntries.value) {
        val live = entry.type == "live"
        if (screen.value != "player") playerReturnScreen.value = screen.value
        selectedLiveChannel.value = if (live) entry else null
        vodPlaybackRequest.value = if (live) null else JSONObject()
            .put("kind", ContentKind.canonical(entry.type))
            .put("id", entry.id)
            .apply { if (entry.type == "episode") put("seriesId", entry.parentId) }
        playingLocalDownload.value = false
        localPlaybackUri.value = null
        if (live) playerChannels.value = channels
        if (entry.type == "episode") {
            preferences.edit()
                .putLong(profileKey(username, "episode_played_${entry.parentId}_${entry.id}"), System.currentTimeMillis())
                .apply()
        }
        recentEntries.value = (listOf(entry) + recentEntries.value.filterNot {
            it.id == entry.id && ContentKind.canonical(it.type) == ContentKind.canonical(entry.type)
        }).take(50)
        writeEntries(preferences, profileKey(username, "recent"), recentEntries.value)
        playerEntry.value = entry
        screen.value = "player"
    }

    // Plays a downloaded movie or episode from [uri] (for the downloads: localDownloadUri).
    fun playLocalFile(entry: Entry, uri: Uri) {
        playEntry(entry)
        playingLocalDownload.value = true
        localPlaybackUri.value = uri
    }

    // A live channel's preview where the catalog shows it.
    val livePreview: @Composable (Entry, Modifier) -> Unit = { entry, modifier ->
        LiveChannelPreview(entry, liveSession, livePlacement, screen, modifier)
    }

    // Settings, speed test and app update.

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
    CompositionLocalProvider(
        LocalExpiryNotice provides expiryNotice,
        LocalWatchLibrary provides watchLibrary,
        LocalTvLiveVideoPlacement provides livePlacement,
    ) {
        Box(Modifier.fillMaxSize().background(Color(0xFF050B15))) {
            // Playback: live video on television, under the screen that shows it.
            if (livePlacement != null && liveOnScreen) {
                TvLiveVideoSurface(liveSession, livePlacement, fullscreen = screen.value == "player", previewZoom = false)
            }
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
                    TvText("Cuenta: ${username.value}", fontSize = 18)
                    ActionButton("Cerrar sesión", {
                        scope.launch {
                            logoutAction(
                                appContext, this@Box, accountExpiresAt, expiryNoticeSession, favoriteEntries,
                                recentEntries, allEntries, liveGuides, selectedLiveChannel, guideChannel,
                                username, password, lastError, screen,
                            )
                        }
                    }, navLeft.focusRequester(firstAction))
                }
                // Catalog screens.

                // Details screen.

                // Player screen.
                "player" -> playerEntry.value?.let { entry ->
                    key(entry) {
                        PlayerScreen(
                            entry = entry,
                            isRemoteInput = isRemoteInput,
                            television = television,
                            session = validatedSession.value,
                            preferences = preferences,
                            username = username,
                            screen = screen,
                            liveSession = liveSession,
                            placement = livePlacement,
                            localUri = localPlaybackUri.value,
                            renewSource = { resolvePlaybackSource(selectedLiveChannel, vodPlaybackRequest, playingLocalDownload) },
                            onNextEpisode = { playEntry(it) },
                            onChannelStep = { step ->
                                val channels = playerChannels.value
                                val index = channels.indexOfFirst { it.id == entry.id }
                                if (index >= 0 && channels.size > 1) playEntry(channels[(index + step).mod(channels.size)], channels)
                                index >= 0 && channels.size > 1
                            },
                            onBack = { screen.value = playerReturnScreen.value },
                        )
                    }
                }

                // Update screen.

                else -> {
                    BackHandler { screen.value = "home" }
                    TvText("${screen.value}: ${catalogKind.value}", Modifier.align(Alignment.Center))
                }
            }
        }
    }
}
