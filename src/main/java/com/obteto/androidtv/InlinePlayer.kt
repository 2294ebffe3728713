/*
 * Plays a stream inside a box without controls and keeps it going through failures and stalls. The
 * player is either one of its own or the player of a shared live session. InlinePlayer keeps its
 * state in remembered holders and hands them to InlinePlayerListener, monitorPlayback and
 * inlinePlayerRecoverInline, which change the retry counters, the status text and the active
 * source. The box reads those holders to show a black cover until the first frame, then a
 * reconnect overlay or a notice. The media item is set by an effect keyed on player and url, and
 * retainPlayback is keyed again each time a renewal changes the active source.
 */
package com.obteto.androidtv

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Plays [url] in place, without controls: an episode's preview, or a live channel's through the
 * shared [sharedSession] (drawn by the session's surface at [placement] on television). Failures
 * and stalls are recovered with the attempts shown.
 */
@Composable
internal fun InlinePlayer(
    url: String,
    format: String,
    videoSize: String,
    modifier: Modifier,
    compact: Boolean,
    playbackSection: PlaybackSection,
    sharedSession: TvLivePlaybackSession? = null,
    placement: TvLiveVideoPlacement? = null,
    renewSource: (suspend () -> Pair<String, String>?)? = null,
    onSourceRenewed: ((Pair<String, String>) -> Unit)? = null,
    mediaId: String = "",
) {
    val context = LocalContext.current
    val inlineTelevision = remember { isTelevisionDevice(context) }
    // Keyed on sharedSession. With a session, its player is reused. Without one, a new player is
    // created and set up for TV playback only when the section is TV.
    val player = remember(sharedSession) {
        sharedSession?.player() ?: createPlaybackPlayer(context, playbackSection == PlaybackSection.TV, inlineTelevision)
    }
    val waitingForInitialFrame = remember { mutableStateOf(true) }
    // A new budget for each player, so attempts spent on one player do not count against another.
    val recoveryBudget = remember(player) { PlaybackRecoveryBudget() }
    val isPlaying = remember { mutableStateOf(false) }
    val retryAttempts = remember { mutableIntStateOf(0) }
    val retryJob = remember { mutableStateOf<Job?>(null) }
    val retryStatus = remember { mutableStateOf("") }
    val retryExhausted = remember { mutableStateOf(false) }
    val activeSourceUrl = remember { mutableStateOf("") }
    val inlineSurfaceGeneration = remember { mutableIntStateOf(0) }
    // One-slot holder for the PlayerView created below, so InlinePlaybackDisposable can reach the
    // view when the player goes away.
    val inlineViewHolder = remember { arrayOfNulls<PlayerView>(1) }
    val retryScope = rememberCoroutineScope()
    // rememberUpdatedState lets the listener and coroutines, which are built once, read the newest
    // url and callbacks without being created again when the caller passes new ones.
    val currentUrl = rememberUpdatedState(url)
    val currentRenewSource = rememberUpdatedState(renewSource)
    val currentOnSourceRenewed = rememberUpdatedState(onSourceRenewed)
    // Recovery entry point handed to the TV renewal and to stall monitoring. Each call goes
    // through inlinePlayerRecoverInline with the same state holders and the renewSource current at
    // that moment.
    val currentRecoverInline = rememberUpdatedState { error: PlaybackException ->
        inlinePlayerRecoverInline(
            currentUrl, recoveryBudget, player, retryScope, retryJob, retryStatus, retryExhausted,
            retryAttempts, currentRenewSource, currentOnSourceRenewed, activeSourceUrl, error,
        )
    }

    // Built once per player. It captures the state holders rather than their values, so it sees
    // every later change.
    val listener = remember(player) {
        InlinePlayerListener(
            waitingForInitialFrame, player, recoveryBudget, isPlaying, retryAttempts, retryJob, retryStatus,
            retryExhausted, playbackSection, inlineTelevision, currentUrl, retryScope, currentRenewSource,
            currentOnSourceRenewed, activeSourceUrl,
        )
    }
    // The listener is added when the player enters composition. RemoveListenerOnDispose takes it
    // off when the player changes or this composable leaves.
    DisposableEffect(player) {
        player.addListener(listener)
        RemoveListenerOnDispose(player, listener)
    }
    DisposableEffect(player) { InlinePlaybackDisposable(sharedSession, player, inlineViewHolder, retryJob) }
    LaunchedEffect(player, url) {
        activeSourceUrl.value = url
        // A shared player already playing this source goes on as it is.
        val continuing = sharedSession?.canContinue(url) == true
        // A continuing shared player is left as it is, so the black cover is not raised over it.
        waitingForInitialFrame.value = !continuing
        // Setting the media item again would restart playback, so it happens only for a source
        // that is not continuing.
        if (!continuing) {
            player.setMediaItem(playbackMediaItem(url, format, mediaId))
            player.prepare()
        }
        player.playWhenReady = true
    }
    // Keyed on the active source url, so a renewed source replaces the earlier retention. On TV,
    // the expiry callback runs recovery with a bad-HTTP-status error, so an expired stream takes
    // the same retry path as a failed one. Other sections pass no callback.
    DisposableEffect(activeSourceUrl.value) {
        val renewLive = if (playbackSection == PlaybackSection.TV) {
            {
                currentRecoverInline.value(
                    PlaybackException("La reproducción ha caducado.", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS),
                )
            }
        } else {
            null
        }
        retainPlayback(activeSourceUrl.value, ObtetoApi.token, player, renewLive)
    }
    // Stall monitoring runs only for an ExoPlayer in the TV section on a television device. It
    // receives inlineSurfaceGeneration, and a change to that value rebuilds the PlayerView below
    // through key.
    LaunchedEffect(player) {
        if (player is ExoPlayer && playbackSection == PlaybackSection.TV && inlineTelevision) {
            monitorPlayback(
                player, currentRecoverInline, placement, retryJob, retryExhausted, retryStatus, inlineSurfaceGeneration,
            )
        }
    }

    Box(modifier) {
        if (placement != null) {
            // The session's surface under the screen draws the video where this box lies.
            Box(Modifier.fillMaxSize().liveVideoAnchor(placement))
            // Changing the placement, or leaving composition, clears the preview from the
            // placement.
            DisposableEffect(placement) { onDispose { placement.clearPreview() } }
        } else {
            // A new generation value discards the old PlayerView and creates a fresh one with the
            // same setup.
            key(inlineSurfaceGeneration.intValue) {
                AndroidView(
                    factory = { viewContext ->
                        PlayerView(viewContext).apply {
                            useController = false
                            isFocusable = false
                            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            resizeMode = VodVideoSize.from(videoSize).viewMode
                            inlineViewHolder[0] = this
                            // With a shared session, the session attaches the view. onRelease then
                            // detaches it from the session. Without a session, the player is set
                            // on the view directly and cleared from it on release.
                            if (sharedSession != null) sharedSession.attach(this) else this.player = player
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { view -> sharedSession?.detach(view) ?: run { view.player = null } },
                )
            }
        }
        // Black cover over the video while waitingForInitialFrame stays true.
        if (waitingForInitialFrame.value) Box(Modifier.fillMaxSize().background(Color.Black))
        // The first matching branch wins. In TV, exhausted retries show the final overlay. A
        // status text shows when retries are exhausted or none are counted. Otherwise a count
        // above zero shows the reconnecting overlay while nothing plays. Example: attempts 2, not
        // exhausted, status set and not playing skips the second branch and shows the reconnecting
        // overlay for attempt 2.
        when {
            retryExhausted.value && playbackSection == PlaybackSection.TV ->
                ReconnectOverlay(retryAttempts.intValue, reconnecting = false, compact = compact)
            retryStatus.value.isNotBlank() && (retryExhausted.value || retryAttempts.intValue == 0) ->
                PlaybackNotice(retryStatus.value, compact = compact)
            retryAttempts.intValue > 0 && !isPlaying.value ->
                ReconnectOverlay(retryAttempts.intValue, reconnecting = true, compact = compact)
        }
    }
}

/** recoverPlayback for an inline player: no controls, and a new source only where it can be asked. */
internal fun inlinePlayerRecoverInline(
    currentUrl: State<String>,
    recoveryBudget: PlaybackRecoveryBudget,
    player: Player,
    retryScope: CoroutineScope,
    retryJob: MutableState<Job?>,
    retryStatus: MutableState<String>,
    retryExhausted: MutableState<Boolean>,
    retryAttempts: MutableIntState,
    currentRenewSource: State<(suspend () -> Pair<String, String>?)?>,
    currentOnSourceRenewed: State<((Pair<String, String>) -> Unit)?>,
    activeSourceUrl: MutableState<String>,
    error: PlaybackException,
) {
    val renew = currentRenewSource.value
    // Adapts the inline player to recoverPlayback. With a renewSource, the renewal flag is true
    // and the no-renewal flag is false, and the renewal suspend calls it. Without one, the flags
    // are reversed and the suspend throws IOException. Fresh states are made on every call for the
    // arguments the inline player does not keep, so nothing in them carries over from one recovery
    // to the next.
    recoverPlayback(
        currentUrl, recoveryBudget, player, mutableStateOf(renew != null), retryScope, retryJob, retryStatus,
        mutableStateOf(false), mutableIntStateOf(0), mutableStateOf(renew == null), retryExhausted, retryAttempts,
        mutableStateOf(suspend { renew?.invoke() ?: throw IOException("No se pudo iniciar este canal.") }),
        activeSourceUrl, PlaybackSourceChange(), mutableStateOf<(Pair<String, String>) -> Unit>({ source -> currentOnSourceRenewed.value?.invoke(source) }),
        error,
    )
}
