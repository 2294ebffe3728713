/*
 * Each lifecycle resume starts a new opening; the first time the portal is visible with a session
 * during an opening, the notice is computed once, and a second effect clears it after DURATION_MS
 * unless another opening began.
 */
package com.obteto.androidtv

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Null by default; lets descendants read the current notice text.
 */
val LocalExpiryNotice = compositionLocalOf<String?> { null }

@Composable
fun rememberExpiryNotice(
    session: ExpiryNoticeSession?,
    portalVisible: Boolean
): String? {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val openingId = remember(lifecycle) { mutableIntStateOf(0) }
    // Each resume counts as a new opening of the screen
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) openingId.intValue++
        }
        // Adding the observer replays events up to the current state, so an already resumed screen
        // counts as opening 1.
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val currentOpeningId = openingId.intValue
    // Starts at -1 so no opening counts as handled; a new session resets it and gets its own
    // notice.
    val handledOpeningId = remember(lifecycle, session) { mutableIntStateOf(-1) }
    val message = remember(lifecycle, session) { mutableStateOf<String?>(null) }

    LaunchedEffect(portalVisible, session, currentOpeningId) {
        if (
            portalVisible &&
            session != null &&
            currentOpeningId == openingId.intValue &&
            handledOpeningId.intValue != currentOpeningId
        ) {
            message.value = session.message(SystemClock.elapsedRealtime())
            handledOpeningId.intValue = currentOpeningId
        }
    }
    // A message from an earlier opening stays hidden until recomputed.
    val visible = if (handledOpeningId.intValue == currentOpeningId) message.value else null

    // Hide the notice after a fixed duration unless a new opening started meanwhile
    LaunchedEffect(session, currentOpeningId, visible) {
        if (visible != null) {
            delay(ExpiryNoticePolicy.DURATION_MS)
            // The handled id stays set, so the notice returns only on the next resume.
            if (currentOpeningId == openingId.intValue) message.value = null
        }
    }
    return visible
}
