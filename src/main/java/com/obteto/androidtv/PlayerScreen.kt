/*
 * Plays one entry full screen and connects the player to the screen's state. The source comes from
 * a downloaded file, a given live source or renewSource. Each new source bumps sourceChange and is
 * loaded into the player, unless the shared live session already plays it, and retainPlayback then
 * holds its ticket with keepalives. Failures and stalls reach recoverPlayback through
 * PlaybackListener and the live watchdog, which share the retry, budget, error and controls states
 * declared at the top. For movies and episodes, a one-second loop saves progress and starts the
 * next episode. Effects set the activity's stop, key, picture-in-picture and keep-screen-on hooks
 * and hand each one to a disposable.
 */
package com.obteto.androidtv

import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Full-screen playback of a live channel, a movie or an episode (or a downloaded file at
 * [localUri]). Live channels play in the shared [liveSession]; the others in a player of their own
 * that resumes at the saved position and saves progress while it plays.
 */
@Composable
internal fun PlayerScreen(
    entry: Entry,
    isRemoteInput: Boolean,
    television: Boolean,
    session: String,
    preferences: SharedPreferences,
    username: State<String?>,
    screen: MutableState<String>,
    liveSession: TvLivePlaybackSession,
    placement: TvLiveVideoPlacement?,
    localUri: Uri?,
    liveSource: Pair<String, String>?,
    renewSource: suspend () -> Pair<String, String>?,
    onNextEpisode: (Entry) -> Unit,
    onChannelStep: (Int) -> Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val live = entry.type == "live"
    val episode = entry.type == "episode"
    val playbackSection = when {
        live -> PlaybackSection.TV
        episode -> PlaybackSection.SERIES
        else -> PlaybackSection.MOVIES
    }
    val sharedSession = if (live) liveSession else null
    // The player is remembered once. Live uses the session's player; anything else gets its own
    // player built as not live, so it reads through the VOD buffer cache.
    val player = remember { sharedSession?.player() ?: createPlaybackPlayer(context, false, television) }
    // exo is null on the alternate engines, which skips the live watchdog below.
    val exo = player as? ExoPlayer

    val source = remember { mutableStateOf<Pair<String, String>?>(null) }
    val tracks = remember { mutableStateOf(Tracks.EMPTY) }
    val decodedVideoSize = remember { mutableStateOf(VideoSize.UNKNOWN) }
    val changingEpisode = remember { mutableStateOf(false) }
    val nextEpisode = remember { mutableStateOf<Entry?>(null) }
    val retryJob = remember { mutableStateOf<Job?>(null) }
    val retryExhausted = remember { mutableStateOf(false) }
    val recoveryBudget = remember { PlaybackRecoveryBudget() }
    val playbackError = remember { mutableStateOf("") }
    val controlsVisible = remember { mutableStateOf(true) }
    val controlsRevision = remember { mutableIntStateOf(0) }
    val directFallbackTried = remember { mutableStateOf(false) }
    val retryAttempts = remember { mutableIntStateOf(0) }
    val activeSourceUrl = remember { mutableStateOf("") }
    val sourceChange = remember { PlaybackSourceChange() }
    val isPlaying = remember { mutableStateOf(false) }
    val liveSurfaceGeneration = remember { mutableIntStateOf(0) }
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    val showPlayerPicker = remember { mutableStateOf(false) }
    val pickingVideoSize = remember { mutableStateOf(false) }
    val restoreFocus = remember { mutableStateOf(false) }
    val headerHasFocus = remember { mutableStateOf(false) }
    val firstPlayerChoice = remember { FocusRequester() }
    val videoMode = remember {
        // A live channel with a placement starts from the placement's fullscreen mode; anything
        // else starts from the saved "video_size".
        mutableStateOf(placement?.takeIf { live }?.fullscreenMode ?: VodVideoSize.from(preferences.getString("video_size", null)))
    }
    val videoZoom = remember { mutableFloatStateOf(preferences.getFloat("video_zoom", 1f)) }
    val retryScope = rememberCoroutineScope()

    // Progress of movies and episodes, under the keys WatchLibrary reads.
    val progressPrefix = profileKey(username, "")
    val progressKind = if (episode) "episode" else "movie"
    // Episode progress is keyed by series and episode, so parent "s1" and episode "e5" give
    // "s1_e5"; a movie uses its own id.
    val progressId = if (episode) "${entry.parentId}_${entry.id}" else entry.id
    // Read only on first composition; a live channel ignores it, since live loads at C.TIME_UNSET.
    val resumePosition = remember {
        if (live) 0L else preferences.getLong("$progressPrefix${progressKind}_position_$progressId", 0L)
    }
    // A one-element array lets the callback record the last save time without recomposing.
    val lastProgressSave = remember { longArrayOf(0L) }
    val currentProgressCallback = rememberUpdatedState { position: Long, duration: Long, force: Boolean ->
        val now = SystemClock.elapsedRealtime()
        // Saves are limited to one every 10 s unless forced. With the last save at 0 ms, a call at
        // 9 000 ms is skipped and a call at 10 000 ms saves.
        if (!live && (force || now - lastProgressSave[0] >= 10_000L)) {
            lastProgressSave[0] = now
            val positionKey = "$progressPrefix${progressKind}_position_$progressId"
            // WATCHED drops the position and sets the watched flag, and IN_PROGRESS stores the
            // position. UNSEEN writes nothing, so an earlier saved position stays.
            when (WatchProgress.state(position, duration)) {
                WatchState.WATCHED -> preferences.edit().remove(positionKey)
                    .putBoolean("$progressPrefix${progressKind}_watched_$progressId", true).apply()
                WatchState.IN_PROGRESS -> preferences.edit().putLong(positionKey, position).apply()
                WatchState.UNSEEN -> Unit
            }
        }
    }

    // These holders let the long-lived listener, loops and callbacks read the latest values, not
    // those captured on first composition.
    val currentIsLive = rememberUpdatedState(live)
    val currentAutoNextEpisode = rememberUpdatedState(preferences.getBoolean(profileKey(username, "auto_next_episode"), true))
    val currentNextEnabled = rememberUpdatedState(nextEpisode.value != null && !changingEpisode.value)
    val currentNextEpisode = rememberUpdatedState(nextEpisode.value?.let { next -> { onNextEpisode(next) } })
    val currentPlaybackUrl = rememberUpdatedState(source.value?.first.orEmpty())
    // A null from renewSource becomes an IOException, so recovery reports a failed renewal and
    // tries the current source again.
    val currentRenewPlaybackSource = rememberUpdatedState<suspend () -> Pair<String, String>> {
        renewSource() ?: throw IOException("No se pudo iniciar la reproducción.")
    }
    val currentOnSourceRenewed = rememberUpdatedState { renewed: Pair<String, String> -> source.value = renewed }
    // Every recovery goes through this one lambda, so the listener, the watchdog and the keepalive
    // renewal all share the same budget, retry job and generation.
    val currentRecoverPlayback = rememberUpdatedState { error: PlaybackException ->
        recoverPlayback(
            currentPlaybackUrl, recoveryBudget, player, currentIsLive, retryScope, retryJob, playbackError,
            controlsVisible, controlsRevision, directFallbackTried, retryExhausted, retryAttempts,
            currentRenewPlaybackSource, activeSourceUrl, sourceChange, currentOnSourceRenewed, error,
        )
    }

    // Remembered once; it reads changing values only through the state holders passed to it.
    val listener = remember {
        PlaybackListener(
            tracks, placement == null || !live, decodedVideoSize, currentIsLive, playbackSection,
            currentAutoNextEpisode, currentNextEnabled, currentNextEpisode, player, currentProgressCallback, television,
            currentPlaybackUrl, changingEpisode, retryJob, retryExhausted, recoveryBudget, retryScope, playbackError,
            controlsVisible, controlsRevision, directFallbackTried, retryAttempts, currentRenewPlaybackSource,
            activeSourceUrl, sourceChange, currentOnSourceRenewed, isPlaying,
        )
    }
    DisposableEffect(player) {
        player.addListener(listener)
        // The returned disposable gets the player, listener, shared session, retry job and view
        // reference for when the player leaves composition.
        PlayerReleaseDisposable(player, listener, sharedSession, retryJob, playerViewRef)
    }

    // The source: a downloaded file, the stream of the channel's (or episode's) preview, or a play request
    // (asked again while the portal fails, for live channels).
    LaunchedEffect(Unit) {
        // A file or a given live source needs no play request; a file plays with format "file".
        if (localUri != null || liveSource != null) {
            source.value = liveSource ?: (localUri.toString() to "file")
            return@LaunchedEffect
        }
        try {
            // For live channels, a failed request is tried again while liveRequestRetries allows,
            // and each attempt number goes to retryAttempts for the overlay.
            source.value = withLiveRequestRecovery(
                onRetry = { retryAttempts.intValue = it },
                shouldRetry = { live && liveRequestRetries(it) },
            ) { renewSource() }
            // A null from renewSource means there is nothing to play, which is shown as an error.
            if (source.value == null) playbackError.value = "No se pudo iniciar la reproducción."
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so leaving the screen ends the request instead of showing
            // an error.
            throw error
        } catch (error: Exception) {
            playbackError.value = clientFailureMessage(error, "No se pudo iniciar la reproducción.")
        }
    }
    LaunchedEffect(source.value) {
        val (url, format) = source.value ?: return@LaunchedEffect
        // The bump comes before the early return below, so even a source that recovery loaded
        // itself makes any older pending recovery stop.
        sourceChange.next()
        // A source renewed by the recovery is already loaded.
        if (activeSourceUrl.value == url) return@LaunchedEffect
        activeSourceUrl.value = url
        // When the shared session can go on with this url, the running stream is kept. Otherwise
        // live loads at its default position and VOD at resumePosition.
        if (sharedSession?.canContinue(url) != true) {
            player.setMediaItem(playbackMediaItem(url, format, entry.id), if (live) C.TIME_UNSET else resumePosition)
            player.prepare()
        }
        player.playWhenReady = true
    }
    // The effect is keyed on the active url, so every new source gives up the previous ticket's
    // hold and takes the new one.
    DisposableEffect(activeSourceUrl.value) {
        // For live, a keepalive the portal refuses triggers recovery with a bad-HTTP-status error,
        // which asks for a new source. VOD passes null.
        val renewLive = if (live) {
            {
                currentRecoverPlayback.value(
                    PlaybackException("La reproducción ha caducado.", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS),
                )
            }
        } else {
            null
        }
        retainPlayback(activeSourceUrl.value, session, player, renewLive)
    }
    // The watchdog runs only for a live ExoPlayer, for as long as this effect lasts.
    LaunchedEffect(exo) {
        if (live && exo != null) {
            runLivePlaybackWatchdog(
                exo, currentRecoverPlayback, placement, retryJob, retryExhausted, playbackError, liveSurfaceGeneration,
            )
        }
    }

    // Progress every 10 s, and the next episode shortly before the end.
    LaunchedEffect(player) {
        // Live has no progress to save and no next episode.
        if (live) return@LaunchedEffect
        while (true) {
            delay(1_000)
            val position = player.currentPosition
            val duration = player.duration
            // Skipped while an episode change is under way or while the duration is still unknown
            // (C.TIME_UNSET is negative).
            if (changingEpisode.value || duration <= 0) continue
            currentProgressCallback.value(position, duration, false)
            if (EpisodeAutoNext.isDue(position, duration, player.isPlaying, currentAutoNextEpisode.value, currentNextEnabled.value)) {
                // changingEpisode is set first, so this loop and the background flush stop saving
                // for this episode. The end is then saved with force, past the 10 s limit.
                changingEpisode.value = true
                currentProgressCallback.value(duration, duration, true)
                currentNextEpisode.value?.invoke()
            }
        }
    }
    LaunchedEffect(Unit) {
        if (!episode) return@LaunchedEffect
        try {
            // Any failure here leaves nextEpisode null, which disables the next control.
            val episodes = ObtetoApi.list("/api/app/series/${entry.parentId}/episodes", "episodes")
            // nextEpisodeId chooses by season and number. The copy keeps the current entry's other
            // fields, and season 2 number 3 gives the subtitle "T2 · E3".
            val nextId = nextEpisodeId(
                episodes.map { EpisodeOrder(it.optString("id"), it.optInt("season"), it.optInt("number")) },
                entry.id,
            )
            nextEpisode.value = episodes.firstOrNull { it.optString("id") == nextId }?.let {
                entry.copy(
                    id = it.optString("id"),
                    name = it.optString("name"),
                    subtitle = "T${it.optInt("season")} · E${it.optInt("number")}",
                    poster = it.optString("posterUrl"),
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Without the episode list there is no next episode to offer.
        }
    }

    // The activity: stop in the background, picture in picture, screen kept on, remote keys.
    DisposableEffect(activity) {
        // Stopping only pauses the player; the player itself stays.
        val stopPlayback = { player.playWhenReady = false }
        val flushProgress = {
            if (!changingEpisode.value && player.duration > 0) {
                currentProgressCallback.value(player.currentPosition, player.duration, true)
            }
        }
        activity?.appStopHandler = stopPlayback
        PlaybackStopDisposable(activity, stopPlayback, flushProgress)
    }
    LaunchedEffect(isPlaying.value) { activity?.configurePlaybackPip(isPlaying.value) }
    DisposableEffect(activity) { PlaybackPipDisposable(activity) }
    // The flag is added only while playing. The disposable gets the activity for when playback
    // pauses or the screen leaves.
    DisposableEffect(isPlaying.value) {
        if (isPlaying.value) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }
    DisposableEffect(activity) {
        // The handler returns true when it used the key. Key-up events, and any key while a picker
        // dialog is open, are passed on.
        val handler: (KeyEvent) -> Boolean = handler@{ event ->
            val view = playerViewRef.value
            if (event.action != KeyEvent.ACTION_DOWN || showPlayerPicker.value) return@handler false
            val select = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
            when {
                // Live: OK brings up the header; every other key goes on to the channel keys.
                live -> if (select && !controlsVisible.value) {
                    controlsVisible.value = true
                    restoreFocus.value = true
                    true
                } else {
                    false
                }
                // Until a PlayerView exists, VOD keys are passed on.
                view == null -> false
                // On VOD with the controller not fully shown, OK or any arrow key shows it and
                // focuses play/pause without acting on the key. The arrow key codes form one
                // range, up to right.
                !view.isControllerFullyVisible && (select || event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) -> {
                    view.showController()
                    view.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)?.requestFocus()
                    true
                }
                else -> view.moveTvVodFocus(event.keyCode, headerHasFocus.value) { firstPlayerChoice.requestFocus() }
            }
        }
        activity?.playerControlKeyHandler = handler
        PlayerControlKeyDisposable(activity, handler)
    }
    if (live) {
        DisposableEffect(activity) {
            activity?.liveChannelKeyHandler = onChannelStep
            LiveChannelKeyDisposable(activity)
        }
    }
    // Each increment shows the controller again, even when controlsVisible was already true.
    LaunchedEffect(controlsRevision.intValue) {
        if (controlsVisible.value) playerViewRef.value?.showController()
    }
    // Keyed on both values, so opening a dialog cancels the 5 s timer and closing it starts a
    // fresh one.
    LaunchedEffect(controlsVisible.value, showPlayerPicker.value) {
        // The live header goes after 5 s unless a dialog is open.
        if (live && controlsVisible.value && !showPlayerPicker.value) {
            delay(5_000)
            controlsVisible.value = false
        }
    }
    LaunchedEffect(showPlayerPicker.value, controlsVisible.value) {
        restorePlayerFocus(isRemoteInput, firstPlayerChoice, showPlayerPicker, restoreFocus)
    }
    BackHandler { onBack() }

    // Clearing changingEpisode lets the progress loop and auto-next run again for the replay.
    fun restart() {
        changingEpisode.value = false
        player.seekTo(0)
        player.playWhenReady = true
    }

    // Live on a placement leaves the background transparent, so the session's surface shows
    // through.
    Box(Modifier.fillMaxSize().background(if (live && placement != null) Color.Transparent else Color.Black)) {
        // Live on television draws on the session's surface under the screen.
        if (!live || placement == null) {
            // Bumping liveSurfaceGeneration throws away the PlayerView and builds a new one.
            key(liveSurfaceGeneration.intValue) {
                AndroidView(
                    factory = { viewContext ->
                        PlayerView(viewContext).apply {
                            setShutterBackgroundColor(android.graphics.Color.BLACK)
                            setShowNextButton(false)
                            setShowPreviousButton(false)
                            useController = !live
                            // The shared session attaches the view itself, while a VOD view is
                            // given the player directly.
                            if (sharedSession != null) sharedSession.attach(this) else this.player = player
                            setControllerVisibilityListener(
                                PlayerView.ControllerVisibilityListener { visibility ->
                                    controlsVisible.value = visibility == View.VISIBLE
                                },
                            )
                            placeVodControlsInBottomBar(this)
                            playerViewRef.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { view -> sharedSession?.detach(view) },
                    update = { view ->
                        view.useController = !live && activity?.playbackPipMode != true
                        applyVodVideoSize(view, videoMode.value, videoZoom.floatValue, decodedVideoSize.value)
                        if (!live) {
                            // The next control is offered only for episodes, and it is enabled
                            // only once a next episode is known and no change is under way.
                            configureEpisodeNextControl(
                                view,
                                available = episode,
                                enabled = currentNextEnabled.value,
                                onSettings = { showPlayerPicker.value = true; pickingVideoSize.value = false },
                                onRestart = ::restart,
                                onNext = { currentNextEpisode.value?.invoke() },
                            )
                        }
                    },
                )
            }
        }
        // The header is hidden in picture-in-picture.
        if (controlsVisible.value && activity?.playbackPipMode != true) {
            Row(
                Modifier.fillMaxWidth()
                    .background(Color(0xB8050B15))
                    .padding(horizontal = 28.dp, vertical = 16.dp)
                    .onFocusChanged { headerHasFocus.value = it.hasFocus },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TvText(
                    if (episode) "${entry.subtitle}  ${entry.name}".trim() else entry.name,
                    Modifier.weight(1f),
                    fontSize = 20,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // Only VOD has the track picker; on live, first focus goes to the size button
                // instead.
                if (!live) {
                    ActionButton(
                        "Audio y subtítulos",
                        { showPlayerPicker.value = true; pickingVideoSize.value = false },
                        Modifier.focusRequester(firstPlayerChoice),
                    )
                }
                ActionButton(
                    "Tamaño de imagen",
                    { showPlayerPicker.value = true; pickingVideoSize.value = true },
                    if (live) Modifier.focusRequester(firstPlayerChoice) else Modifier,
                )
            }
        }
        when {
            // The first matching case wins. Live with retries used up shows the final overlay. An
            // error shows when retries are used up or none were made. For example, after two
            // retries with an error text and nothing playing, the reconnecting overlay shows and
            // the error does not.
            retryExhausted.value && live -> ReconnectOverlay(retryAttempts.intValue, reconnecting = false)
            playbackError.value.isNotBlank() && (retryExhausted.value || retryAttempts.intValue == 0) ->
                PlaybackNotice(playbackError.value)
            retryAttempts.intValue > 0 && !isPlaying.value -> ReconnectOverlay(retryAttempts.intValue, reconnecting = true)
        }
    }

    if (showPlayerPicker.value) {
        // Closing a picker restores focus and brings the controls back; the revision bump shows
        // the controller again.
        val closePicker: () -> Unit = {
            showPlayerPicker.value = false
            restoreFocus.value = true
            controlsVisible.value = true
            controlsRevision.intValue++
        }
        if (pickingVideoSize.value) {
            // The mode and zoom are saved for later playbacks, and live also updates the placement
            // used by the session's surface.
            VideoSizeDialog(
                television = isRemoteInput,
                selected = videoMode.value,
                zoom = videoZoom.floatValue,
                onSelect = { mode ->
                    videoMode.value = mode
                    if (live) placement?.fullscreenMode = mode
                    preferences.edit().putString("video_size", mode.key).apply()
                },
                onZoom = { change ->
                    videoZoom.floatValue = change(videoZoom.floatValue)
                    if (live) placement?.fullscreenZoom = videoZoom.floatValue
                    preferences.edit().putFloat("video_zoom", videoZoom.floatValue).apply()
                },
                onDismiss = closePicker,
            )
        } else {
            TrackPickerDialog(
                trackOptions(tracks.value),
                onSelect = { option ->
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply {
                        // A negative index is the "off" choice, which disables text tracks. Any
                        // other choice enables its track type and overrides that type with the
                        // chosen track.
                        if (option.index < 0) {
                            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        } else {
                            setTrackTypeDisabled(option.type, false)
                            setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.index))
                        }
                    }.build()
                    closePicker()
                },
                onDismiss = closePicker,
            )
        }
    }
}
