/*
 * Builds the Ajustes column: the account line with sign-out, three switches, manual refresh,
 * parental and download-folder settings, the playback engine choice, cache clearing, the speed
 * test and the update check. The switches are saved under profileKey(username, name) keys, and the
 * engine under PlaybackEngine.PREFERENCE. Both go to the same SharedPreferences file. Refresh, the
 * update check, sign-out and the folder choice go to the caller's callbacks. The caller's status
 * strings show under the matching buttons, and only when they are not blank. firstAction is
 * attached to the first switch so focus can be sent there.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home's Ajustes: automatic and manual refresh of the lists and guide, the temporary cache, the
 * speed test, the update check, and the account with its sign-out. Each switch is kept in the
 * app's preferences.
 */
@Composable
internal fun SettingsSection(
    firstAction: FocusRequester,
    navLeft: Modifier,
    username: MutableState<String>,
    accountExpiresAt: String,
    autoRefreshLists: MutableState<Boolean>,
    autoRefreshEpg: MutableState<Boolean>,
    refreshStatus: String,
    onRefreshLists: () -> Unit,
    onRefreshEpg: () -> Unit,
    updateStatus: String,
    onCheckUpdate: () -> Unit,
    downloadStorage: MutableState<ContentDownloadStorage.Options>,
    changingDownloadFolder: Boolean,
    settingsStatus: String,
    onChooseDownloadDestination: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // The application context, not the activity, goes to the preferences, the volume read and the
    // cache clearing.
    val appContext = LocalContext.current.applicationContext
    // Tied to this composition: leaving Ajustes cancels a cache clearing that is still running.
    val scope = rememberCoroutineScope()
    val preferences = remember { appContext.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE) }
    val cacheStatus = remember { mutableStateOf("") }
    val showSpeedTest = remember { mutableStateOf(false) }
    // Read once, when the section is first composed; later changes come only from the engine
    // buttons below.
    val engine = remember { mutableStateOf(PlaybackEngine.from(preferences.getString(PlaybackEngine.PREFERENCE, null))) }
    // An account that never set this switch gets true.
    val autoNextEpisode = remember { mutableStateOf(preferences.getBoolean(profileKey(username, "auto_next_episode"), true)) }
    // Parses an ISO-8601 instant and formats it in the device's zone as dd/MM/yyyy. An instant
    // shortly before midnight UTC shows the next day on a device ahead of UTC. A blank or
    // unparsable value gives "", so the account line shows no date.
    val expiry = runCatching { DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault()).format(Instant.parse(accountExpiresAt)) }
        .map { " · caduca el $it" }.getOrDefault("")
    // Must name every value of PlaybackEngine.entries, since getValue below throws on a missing
    // key.
    val engineNames = mapOf(PlaybackEngine.EXO to "ExoPlayer", PlaybackEngine.NATIVE to "Android", PlaybackEngine.VLC to "VLC")

    // The download volumes are read again each time the settings show.
    LaunchedEffect(Unit) { downloadStorage.value = withContext(Dispatchers.IO) { ContentDownloadStorage.options(appContext) } }

    // The account's own choice: autoRefreshLoop and the player read these keys.
    fun setting(state: MutableState<Boolean>, name: String, value: Boolean) {
        // The state is set first so the switch redraws at once. apply() writes the preference in
        // the background.
        state.value = value
        preferences.edit().putBoolean(profileKey(username, name), value).apply()
    }

    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        TvText("Cuenta: ${username.value}$expiry", fontSize = 18, fontWeight = FontWeight.SemiBold)
        ActionButton("Cerrar sesión", onLogout, navLeft)
    }
    // The first switch carries firstAction as well as navLeft.
    SettingRow(
        "Actualizar listas automáticamente",
        "Canales, películas y series",
        autoRefreshLists.value,
        { setting(autoRefreshLists, "auto_refresh_lists", it) },
        navLeft.focusRequester(firstAction),
    )
    SettingRow(
        "Actualizar la guía automáticamente",
        "La programación de TV",
        autoRefreshEpg.value,
        { setting(autoRefreshEpg, "auto_refresh_epg", it) },
        navLeft,
    )
    SettingRow(
        "Siguiente episodio automático",
        "Al acabar un episodio empieza el siguiente",
        autoNextEpisode.value,
        { setting(autoNextEpisode, "auto_next_episode", it) },
        navLeft,
    )
    // Only the leftmost button of a row takes navLeft, as in the engine row.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ActionButton("Actualizar listas ahora", onRefreshLists, navLeft)
        ActionButton("Actualizar guía ahora", onRefreshEpg)
    }
    if (refreshStatus.isNotBlank()) TvText(refreshStatus, color = Muted, fontSize = 14)
    ParentalSettings(navLeft)
    DownloadDestinationSetting(navLeft, downloadStorage.value, changingDownloadFolder, settingsStatus, onChooseDownloadDestination)
    // The engine of the players made from now on (PlaybackEngine.PREFERENCE).
    TvText("Reproductor: ${engineNames.getValue(engine.value)}", fontSize = 16, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // One button per engine, in declaration order; the current engine is drawn as primary.
        PlaybackEngine.entries.forEachIndexed { index, choice ->
            ActionButton(engineNames.getValue(choice), {
                engine.value = choice
                // Saves the enum name under the same key the engine state was first read from.
                preferences.edit().putString(PlaybackEngine.PREFERENCE, choice.name).apply()
            }, if (index == 0) navLeft else Modifier, primary = choice == engine.value)
        }
    }
    ActionButton("Borrar caché temporal", {
        // The clearing runs on Dispatchers.IO, and its outcome becomes the status text shown
        // below.
        scope.launch {
            cacheStatus.value = try {
                withContext(Dispatchers.IO) { clearTemporaryCache(appContext) }
                "Caché temporal borrada."
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled job ends quietly instead of showing the failure
                // message.
                throw error
            } catch (_: Exception) {
                "No se pudo borrar la caché temporal."
            }
        }
    }, navLeft)
    if (cacheStatus.value.isNotBlank()) TvText(cacheStatus.value, color = Muted, fontSize = 14)
    ActionButton("Test de velocidad", { showSpeedTest.value = true }, navLeft)
    ActionButton("Buscar actualizaciones", onCheckUpdate, navLeft)
    if (updateStatus.isNotBlank()) TvText(updateStatus, color = Muted, fontSize = 14)
    // The dialog is composed only while the flag is set; dismissing it clears the flag.
    if (showSpeedTest.value) SpeedTestDialog(onDismiss = { showSpeedTest.value = false })
}
