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
    // Until the catalog joins (it has the same three): the entry opened last, the screen Back from
    // its details returns to, and the opening as the catalog does it.
    val openedEntry = remember { mutableStateOf<Entry?>(null) }
    val entryReturnScreen = remember { mutableStateOf("home") }
    fun openEntry(entry: Entry) {
        openedEntry.value = entry
        entryReturnScreen.value = screen.value
        if (entry.type == "live") selectedLiveChannel.value = entry
        screen.value = if (entry.type == "live" || entry.type == "episode") "player" else "details"
    }
    // The details shown (the movie's or the series'), and the episode whose preview shows.
    val vodSeriesDetail = remember { mutableStateOf<JSONObject?>(null) }
    val selectedEpisode = remember { mutableStateOf<Entry?>(null) }
    val detailGeneration = remember { mutableIntStateOf(0) }
    val detailError = remember { mutableStateOf<String?>(null) }
    val detailEpisodesLoading = remember { mutableStateOf(false) }
    val seriesId = remember { mutableStateOf("") }
    val detailEpisodes = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val seriesEpisodeQueue = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val episodePositions = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val watchedEpisodeIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val episodePlayedAt = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    // The selected episode's preview source (url to format).
    val episodePreviewSource = remember { mutableStateOf("" to "") }

    // The focused episode's preview: the url and format of its play reply.
    fun previewEpisode(episode: Entry) {
        selectedEpisode.value = episode
        episodePreviewSource.value = "" to ""
        scope.launch {
            val reply = try {
                ObtetoApi.request(
                    "/api/app/play", "POST",
                    JSONObject().put("kind", "episode").put("id", episode.id).put("seriesId", episode.parentId),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return@launch
            }
            if (selectedEpisode.value == episode) {
                episodePreviewSource.value = playbackSourceUrl(reply.optString("url")) to reply.optString("format")
            }
        }
    }

    // Playback.
    // Stand-in until the player joins: keeps what to play and opens the player screen.
    val playerEntry = remember { mutableStateOf<Entry?>(null) }
    fun playEntry(entry: Entry) {
        playerEntry.value = entry
        screen.value = "player"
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
                    onOpenEntry = ::openEntry,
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
                "details" -> openedEntry.value?.let { entry ->
                    // Loads again on each return from the player, so positions and watched marks are fresh.
                    LaunchedEffect(entry) {
                        val generation = ++detailGeneration.intValue
                        selectedEpisode.value = null
                        detailError.value = null
                        // Another entry than the one shown starts empty.
                        if (vodSeriesDetail.value?.optString("id") != entry.id) {
                            vodSeriesDetail.value = JSONObject()
                            detailEpisodes.value = emptyList()
                            episodePositions.value = emptyMap()
                            watchedEpisodeIds.value = emptySet()
                            episodePlayedAt.value = emptyMap()
                        }
                        if (entry.type == "series") {
                            seriesId.value = entry.id
                            detailEpisodesLoading.value = true
                            loadEpisodes(
                                entry, validatedSession.value, preferences, generation, detailGeneration, screen,
                                seriesId, vodSeriesDetail, detailEpisodes, seriesEpisodeQueue, username,
                                episodePositions, watchedEpisodeIds, episodePlayedAt, detailError, detailEpisodesLoading,
                            )
                        } else {
                            try {
                                vodSeriesDetail.value = ObtetoApi.metadata("/api/app/vod/movies/${entry.id}", validatedSession.value)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                vodSeriesDetail.value = JSONObject(vodSeriesDetail.value.toString())
                                    .put("plot", clientFailureMessage(error, "No se pudo cargar la información. Vuelve a abrir la ficha para reintentar."))
                            }
                        }
                    }
                    val moviePosition = remember(entry, preferencesRevision.intValue) {
                        preferences.getLong(profileKey(username, "movie_position_${entry.id}"), 0L)
                    }
                    DetailsScreen(
                        televisionLayout = isRemoteInput,
                        entry = entry,
                        information = vodSeriesDetail.value ?: JSONObject(),
                        error = detailError.value,
                        episodes = detailEpisodes.value,
                        episodesLoading = detailEpisodesLoading.value,
                        episodePositions = episodePositions.value,
                        watchedEpisodeIds = watchedEpisodeIds.value,
                        episodePlayedAt = episodePlayedAt.value,
                        moviePosition = moviePosition,
                        previewingEpisodeId = selectedEpisode.value?.id,
                        previewSource = episodePreviewSource.value,
                        onPreview = ::previewEpisode,
                        onPlay = { playEntry(it) },
                        onWatched = { watched ->
                            val editor = preferences.edit()
                            ManualWatchEdit.changes(profileKey(username, ""), "movie", entry.id, "", watched)
                                .forEach { (key, value) -> if (value == null) editor.remove(key) else editor.putBoolean(key, value) }
                            editor.apply()
                        },
                        onBack = { screen.value = entryReturnScreen.value },
                    )
                }

                // Player screen.

                // Update screen.

                else -> {
                    BackHandler { screen.value = "home" }
                    TvText("${screen.value}: ${catalogKind.value}", Modifier.align(Alignment.Center))
                }
            }
        }
    }
}
