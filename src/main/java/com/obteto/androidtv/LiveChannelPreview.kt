package com.obteto.androidtv

import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * The preview of a live channel where a list shows it: asks for the channel's stream through
 * [onChannel] and plays [source] in place through the shared live session, or shows the
 * attempts and the failure of the request.
 */
@Composable
internal fun LiveChannelPreview(
    entry: Entry,
    liveSession: TvLivePlaybackSession,
    placement: TvLiveVideoPlacement?,
    screen: MutableState<String>,
    source: Pair<String, String>?,
    attempt: Int,
    failure: String,
    onChannel: (Entry) -> Unit,
    modifier: Modifier = Modifier,
) {
    val activity = LocalContext.current as? MainActivity
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ScreenKeepOnDispose(activity, screen)
    }
    LaunchedEffect(entry.id) { onChannel(entry) }
    Box(modifier) {
        when {
            source != null -> InlinePlayer(
                source.first, source.second, "", Modifier.fillMaxSize(), false, PlaybackSection.TV,
                sharedSession = liveSession,
                placement = placement,
                renewSource = { liveChannelSource(entry) },
                mediaId = entry.id,
            )
            failure.isNotBlank() -> PlaybackNotice(failure, compact = true)
            attempt > 0 -> ReconnectOverlay(attempt, reconnecting = true, compact = true)
        }
    }
}

/**
 * A live play request is asked again after network and server failures, and after the connection
 * limit, which the channel left just before frees once its stop goes out (a second later).
 */
internal fun liveRequestRetries(error: Exception): Boolean =
    (error as? ApiException)?.statusCode?.let { status -> status >= 500 || status == 409 } ?: true
