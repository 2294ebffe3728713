/*
 * Tracks a single content download through a shared StateFlow that observers collect. start
 * refuses to run while a download or TvRecordings is active, stores the request, marks the state
 * active and launches ContentDownloadService in the foreground. takeRequest hands that stored
 * request out once. progress and finish update the state, and stop marks it cancelling, finishes
 * any request not yet taken and stops the service.
 */
package com.obteto.androidtv

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ContentDownloads {
    private val status = MutableStateFlow(ContentDownloadState())
    val state: StateFlow<ContentDownloadState> = status.asStateFlow()
    val active: Boolean get() = status.value.active
    private var pending: ContentDownloadRequest? = null

    fun start(context: Context, target: ContentDownloadTarget, title: String, session: String) {
        if (active || TvRecordings.active) return
        // The request is stored before the service is started, so it is already there for
        // takeRequest when the service runs.
        pending = ContentDownloadRequest(target, title, session)
        status.value = ContentDownloadState(target = target, active = true)
        try {
            ContextCompat.startForegroundService(context, Intent(context, ContentDownloadService::class.java))
        } catch (_: RuntimeException) {
            // If the foreground start throws, the request is dropped and the state is replaced by
            // an inactive one carrying the error message.
            pending = null
            finish(target, "Android no pudo iniciar la descarga.")
        }
    }

    /**
     * Returns the stored request and clears it, so a second call gets null.
     */
    internal fun takeRequest(): ContentDownloadRequest? = pending.also { pending = null }

    fun progress(target: ContentDownloadTarget, percent: Int?) {
        // Ignored unless a download is active and the target matches, so late progress from
        // another target cannot change the current state.
        if (status.value.target == target && active) status.value = status.value.copy(progress = percent)
    }

    fun finish(target: ContentDownloadTarget, message: String = "") {
        // Builds a fresh state from the target and message alone, so progress and cancelling are
        // not carried over from the previous state.
        status.value = ContentDownloadState(target = target, message = message)
    }

    fun stop(context: Context) {
        markCancelling()
        // A request that was never taken is finished here, because no running download would
        // report its end.
        takeRequest()?.let { finish(it.target, "Descarga cancelada.") }
        context.stopService(Intent(context, ContentDownloadService::class.java))
    }

    fun markCancelling() {
        if (status.value.active) status.value = status.value.copy(cancelling = true)
    }
}
