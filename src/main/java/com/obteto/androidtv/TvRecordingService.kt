/*
 * Runs one scheduled TV recording at a time as a foreground service with an ongoing notification.
 * onStartCommand takes the request from TvRecordings and launches record in a supervisor scope on
 * the main thread. record checks the account, the parental policy and the session, then asks the
 * server for the stream and writes it to storage while a keepalive loop runs alongside. Success,
 * failure and cancellation from onTimeout or onDestroy all reach one non-cancellable cleanup,
 * which releases resources, reports through TvRecordings.finish and stops the service.
 */
package com.obteto.androidtv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TvRecordingService : Service() {
    /**
     * A SupervisorJob means a failing recording job does not cancel the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requested = TvRecordings.request(this, intent)
        // Because job is never set back to null, every start after the first launch in this
        // instance is passed to discardLateStart instead of starting a second recording.
        if (job != null) {
            requested?.let { TvRecordings.discardLateStart(this, it) }
            return START_NOT_STICKY
        }
        val recording = requested ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        // If creating the channel or entering the foreground throws, the entry is finished with an
        // error, the service stops and job stays null.
        try {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(NotificationChannel(CHANNEL, "Grabaciones de TV", NotificationManager.IMPORTANCE_LOW))
            val notification = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Grabando ${recording.title}")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build()
            startForeground(6402, notification)
            job = scope.launch { record(recording) }
        } catch (_: RuntimeException) {
            TvRecordings.finish(this, recording, "Android no pudo mantener activa la grabación.")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private suspend fun record(entry: TvRecording) {
        // Only success or an ordinary exception overwrites this message, so a cancelled recording
        // is reported as interrupted.
        var message = "Grabación interrumpida."
        var saved = false
        var failure: Throwable? = null
        var destination: ContentDownloadDestination? = null
        var wakeLock: PowerManager.WakeLock? = null
        var url: String? = null
        var ticket: String? = null
        var grantedSession: String? = null
        try {
            val preferences = getSharedPreferences("obteto_android_tv", MODE_PRIVATE)
            if (ContentDownloads.active) throw ContentDownloadFailure("Hay una descarga en curso.")
            val current = preferences.getString("last_username", "").orEmpty()
            // The stored username is normalized before comparing it with the entry's owner, and an
            // absent value is treated as an empty string.
            if (TvRecordings.normalized(current) != entry.owner)
                throw ContentDownloadFailure("La cuenta de la grabación no está activa.")
            if (TvRecordings.parentalPolicy(this) != entry.parentalPolicy)
                throw ContentDownloadFailure("El control parental cambió. Programa de nuevo esta grabación.")
            val session = withContext(Dispatchers.IO) { recordingSession(this@TvRecordingService) }
                ?: throw ContentDownloadFailure("La sesión de la grabación ha caducado.")
            // grantedSession is set here, and ticket is set later. Cleanup notifies the server
            // only when both are set.
            grantedSession = session
            TvRecordings.begin(entry)
            val storage = withContext(Dispatchers.IO) {
                ContentDownloadStorage.recordingDestination(this@TvRecordingService, entry.fileName).also { destination = it }
            }
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:live-recording").apply {
                // The timeout covers the time left until endsAt, at least 1 ms, plus 15 s. For
                // example, an end 60,000 ms away gives 75,000 ms.
                acquire((entry.endsAt - System.currentTimeMillis()).coerceAtLeast(1L) + 15_000L)
            }
            // The server request finishes even if the job is cancelled during it, so url and
            // ticket are filled in and cleanup can forget and finish them.
            val granted = withContext(NonCancellable) {
                val response = ObtetoApi.requestRecording(entry.channel, session)
                val requestedUrl = playbackSourceUrl(response.optString("url"))
                url = requestedUrl
                // If DirectPlayback yields no ticket, the last path segment is used, but only if
                // it is exactly 32 letters, digits, underscores or hyphens.
                ticket = DirectPlayback.ticket(requestedUrl)
                    ?: requestedUrl.substringAfterLast('/').takeIf { it.matches(Regex("[A-Za-z0-9_-]{32}")) }
                response
            }
            val source = url ?: throw ContentDownloadFailure("No se recibió el enlace del canal.")
            val activeTicket = ticket ?: throw ContentDownloadFailure("No se recibió el permiso de grabación.")
            // If keepAlive throws, this scope cancels the transfer and rethrows the failure. The
            // value of the block is the transfer's result, which is used as complete.
            val complete = coroutineScope {
                // Keeps the playback ticket alive and stops the recording if the account changes.
                val keepAlive = launch {
                    while (true) {
                        delay(10_000L)
                        val activeSession = withContext(Dispatchers.IO) { recordingSession(this@TvRecordingService) }
                        // A changed or missing session stops the recording within about 10 s.
                        if (activeSession != session)
                            throw ContentDownloadFailure("La cuenta de la grabación cambió.")
                        ObtetoApi.request(
                            "/api/app/playback/keepalive",
                            "POST",
                            JSONObject().put("ticket", activeTicket),
                            session,
                        )
                    }
                }
                try {
                    withContext(Dispatchers.IO) {
                        LiveRecordingTransfer.record(
                            source,
                            granted.optString("format"),
                            entry.endsAt,
                            cacheDir,
                            storage.open(),
                        )
                    }
                } finally {
                    // The keepalive loop never ends on its own, so it must be cancelled here or
                    // coroutineScope would never return.
                    keepAlive.cancel()
                }
            }
            // saved becomes true only after storage.complete succeeds. An incomplete transfer is
            // still saved, but with the "con cortes" message.
            withContext(Dispatchers.IO) {
                storage.complete()
                saved = true
                message = if (complete) "Grabación guardada." else "Grabación guardada con cortes."
            }
        } catch (cause: CancellationException) {
            failure = cause
        } catch (cause: Exception) {
            message = clientFailureMessage(cause, "No se pudo completar la grabación. Comprueba la señal y el almacenamiento.")
        } catch (cause: Throwable) {
            failure = cause
        } finally {
            // NonCancellable lets the suspending cleanup run even when the job has already been
            // cancelled.
            withContext(NonCancellable) {
                try {
                    // discard runs on every path, including after a successful complete. Any error
                    // it throws is swallowed.
                    withContext(Dispatchers.IO) { runCatching { destination?.discard() } }
                    val finishSession = grantedSession
                    val finishTicket = ticket
                    if (finishSession != null && finishTicket != null)
                        ObtetoApi.finishContentDownload(finishTicket, finishSession)
                } finally {
                    // The nested finally blocks ensure the wake lock is released, the URL
                    // forgotten, the entry finished and the service stopped, even if the server
                    // finish call throws.
                    wakeLock?.let { if (it.isHeld) it.release() }
                    url?.let(DirectPlayback::forget)
                    try {
                        TvRecordings.finish(this@TvRecordingService, entry, message, saved)
                    } finally {
                        stopSelf()
                    }
                }
            }
        }
        // The stored cancellation or error is rethrown only after the cleanup has finished.
        failure?.let { throw it }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Cancelling the job sends record through its cleanup, which also calls stopSelf.
        job?.cancel()
        stopSelf()
    }

    override fun onDestroy() {
        // Cancelling the scope also cancels a running recording job, which then goes through the
        // same cleanup.
        scope.cancel()
        super.onDestroy()
    }

    private companion object { const val CHANNEL = "tv-recordings" }
}
