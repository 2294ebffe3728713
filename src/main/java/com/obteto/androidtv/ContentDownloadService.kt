/*
 * Runs one content download as a foreground service. A start takes the queued request from
 * ContentDownloads, shows an ongoing notification with a stop action, and launches a coroutine.
 * The coroutine resolves a storage destination, asks ObtetoApi for a downloadable URL, streams
 * the file while renewing its ticket every 12 seconds, and then completes the storage. Every
 * outcome, cancellation included, ends in the same cleanup: discard the destination, release the
 * server ticket, report a final message to ContentDownloads and stop the service. The stop action,
 * timeouts and destruction all act by cancelling the job, so that cleanup always runs.
 */
package com.obteto.androidtv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.system.ErrnoException
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContentDownloadService : Service() {
    /**
     * A SupervisorJob keeps the scope alive if a child fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Non-null once a download has been launched and never set back to null, so an instance serves
     * a single request.
     */
    private var job: Job? = null
    private val notifications: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action only cancels the job. The coroutine's finally block then reports the
        // outcome and stops the service.
        if (intent?.action == ACTION_STOP) {
            ContentDownloads.markCancelling()
            job?.cancel()
            return START_NOT_STICKY
        }
        // A repeat start while a download runs returns before takeRequest, so any queued request
        // stays queued.
        if (job != null) return START_NOT_STICKY
        val request = ContentDownloads.takeRequest()
        if (request == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // If the channel or startForeground throws, the request is finished with an error message
        // and no coroutine starts.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifications.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        "Descargas de Obteto",
                        NotificationManager.IMPORTANCE_LOW,
                    ),
                )
            }
            startForeground(NOTIFICATION_ID, notification(request.title))
        } catch (exception: RuntimeException) {
            ContentDownloads.finish(request.target, "Android no pudo mantener la descarga activa.")
            stopSelf()
            return START_NOT_STICKY
        }
        job = scope.launch { download(request) }
        return START_NOT_STICKY
    }

    private suspend fun download(request: ContentDownloadRequest) {
        var destination: ContentDownloadDestination? = null
        var ticket: String? = null
        var source: String? = null
        // Stays the cancellation text unless a failure or success overwrites it; success sets it
        // to empty.
        var finalMessage = "Descarga cancelada."
        try {
            val storage = withContext(Dispatchers.IO) {
                ContentDownloadStorage.destination(this@ContentDownloadService, request.target).also { destination = it }
            }
            // NonCancellable lets the request finish and record the ticket and source even if a
            // stop arrives mid-call, so the finally block can still release the ticket. The ticket
            // falls back to the URL's last path segment when it is exactly 32 characters of letters,
            // digits, '_' or '-'.
            val response = withContext(NonCancellable) {
                ObtetoApi.requestContentDownload(request).also {
                    val url = it.optString("url")
                    source = url
                    ticket = DirectPlayback.ticket(url)
                        ?: url.substringAfterLast('/').takeIf { candidate -> Regex("[A-Za-z0-9_-]{32}").matches(candidate) }
                }
            }
            val url = response.optString("url")
            val directTicket = DirectPlayback.ticket(url)
            // Only URLs carrying a direct ticket with format "file" or "mpegts" proceed.
            if (directTicket == null || response.optString("format") !in setOf("file", "mpegts")) {
                throw ContentDownloadFailure("Este contenido no ofrece un archivo descargable.")
            }
            coroutineScope {
                // Keeps the download ticket alive while the transfer runs.
                val renewal = launch {
                    // The first renewal comes 12 s after the start, then every 12 s until
                    // cancelled.
                    delay(12_000)
                    while (true) {
                        ObtetoApi.renewContentDownload(directTicket, request.session)
                        delay(12_000)
                    }
            }
                var lastPercent: Int? = null
                try {
                    // The part after '#' is dropped before fetching. Progress reports 5, 5, 6
                    // produce only two progress calls.
                    ContentDownloadTransfer.transfer(url.substringBefore('#'), storage::open) { percent ->
                        if (percent != lastPercent) {
                            lastPercent = percent
                            ContentDownloads.progress(request.target, percent)
                        }
                    }
                } finally {
                    // coroutineScope waits for all children. Without this cancel, the endless
                    // renewal loop would block return even after the transfer ends or fails.
                    renewal.cancelAndJoin()
                }
            }
            withContext(Dispatchers.IO) {
                // If the session token changed during the transfer, the storage is not completed.
                if (ObtetoApi.token != request.session) throw ContentDownloadFailure("La sesión ha cambiado.")
                storage.complete()
                finalMessage = ""
            }
        } catch (exception: CancellationException) {
            // Rethrown so cancellation keeps the default message and is not mapped as an error;
            // finally still runs.
            throw exception
        } catch (exception: ContentDownloadFailure) {
            finalMessage = exception.message.orEmpty()
        } catch (exception: Exception) {
            // Walks the cause chain and maps the first errno found, so a disk-full error nested
            // inside an IOException still yields the no-space message.
            val errno = generateSequence<Throwable>(exception) { it.cause }.filterIsInstance<ErrnoException>().firstOrNull()?.errno
            finalMessage = when (errno) {
                OsConstants.ENOSPC -> "No hay espacio libre suficiente para la descarga."
                OsConstants.EFBIG -> "La unidad seleccionada no admite un archivo de este tamaño."
                else -> clientFailureMessage(exception, "No se pudo completar la descarga. Comprueba la conexión y el espacio disponible.")
            }
        } finally {
            // NonCancellable lets cleanup suspend after cancellation. runCatching swallows discard
            // errors, and the inner finally reports and stops even if finishContentDownload
            // throws.
            withContext(NonCancellable) {
                try {
                    withContext(Dispatchers.IO) { runCatching { destination?.discard() } }
                    ticket?.let { ObtetoApi.finishContentDownload(it, request.session) }
                } finally {
                    source?.let(DirectPlayback::forget)
                    ContentDownloads.finish(request.target, finalMessage)
                    stopSelf()
                }
            }
        }
    }

    private fun notification(title: String): Notification {
        // The stop intent returns to onStartCommand with ACTION_STOP.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, ContentDownloadService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Descargando $title")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Detener descarga", stop)
            .build()
    }

    /**
     * Cancelling the job runs the download's cleanup.
     */
    override fun onTimeout(startId: Int, fgsType: Int) { job?.cancel(); stopSelf() }
    /**
     * Cancelling the scope also cancels a running download.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 6401
        private const val CHANNEL = "content-downloads"
        private const val ACTION_STOP = "com.obteto.androidtv.STOP_CONTENT_DOWNLOAD"
    }
}
