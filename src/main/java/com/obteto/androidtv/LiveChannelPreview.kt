package com.obteto.androidtv

import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException

/**
 * The preview of a live channel where a list shows it: asks for the channel's stream (again while
 * the portal fails, showing the attempts) and plays it in place through the shared live session.
 */
@Composable
internal fun LiveChannelPreview(
    entry: Entry,
    liveSession: TvLivePlaybackSession,
    placement: TvLiveVideoPlacement?,
    screen: MutableState<String>,
    modifier: Modifier = Modifier,
) {
    val activity = LocalContext.current as? MainActivity
    val source = remember(entry.id) { mutableStateOf<Pair<String, String>?>(null) }
    val failure = remember(entry.id) { mutableStateOf("") }
    val attempt = remember(entry.id) { mutableIntStateOf(0) }
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ScreenKeepOnDispose(activity, screen)
    }
    LaunchedEffect(entry.id) {
        // The channel already playing in the shared player (back from full screen) goes on.
        val current = liveSession.player().currentMediaItem
        val currentUrl = current?.localConfiguration?.uri?.toString().orEmpty()
        if (current?.mediaId == entry.id && liveSession.canContinue(currentUrl)) {
            source.value = currentUrl to ""
            return@LaunchedEffect
        }
        try {
            source.value = withLiveRequestRecovery(
                onRetry = { attempt.intValue = it },
                shouldRetry = ::liveRequestRetries,
            ) { livePreviewSource(entry) }
            if (source.value == null) failure.value = "No se pudo iniciar este canal."
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure.value = clientFailureMessage(error, "No se pudo iniciar este canal.")
        }
    }
    Box(modifier) {
        val playing = source.value
        when {
            playing != null -> InlinePlayer(
                playing.first, playing.second, "", Modifier.fillMaxSize(), false, PlaybackSection.TV,
                sharedSession = liveSession,
                placement = placement,
                renewSource = { liveChannelSource(entry) },
                mediaId = entry.id,
            )
            failure.value.isNotBlank() -> PlaybackNotice(failure.value, compact = true)
            attempt.intValue > 0 -> ReconnectOverlay(attempt.intValue, reconnecting = true, compact = true)
        }
    }
}

/**
 * A live play request is asked again after network and server failures, and after the connection
 * limit, which the channel left just before frees once its stop goes out (a second later).
 */
internal fun liveRequestRetries(error: Exception): Boolean =
    (error as? ApiException)?.statusCode?.let { status -> status >= 500 || status == 409 } ?: true
