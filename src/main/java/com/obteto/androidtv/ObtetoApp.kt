package com.obteto.androidtv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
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
    CompositionLocalProvider(LocalExpiryNotice provides expiryNotice) {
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
                else -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    TvText("Hola, ${username.value}", fontSize = 24)
                    expiryNotice?.let { TvText(it, color = Muted) }
                    ActionButton("Cerrar sesión", {
                        scope.launch {
                            logoutAction(
                                appContext, this@Box, accountExpiresAt, expiryNoticeSession, favoriteEntries,
                                recentEntries, allEntries, liveGuides, selectedLiveChannel, guideChannel,
                                username, password, lastError, screen,
                            )
                        }
                    })
                }
            }
        }
    }
}
