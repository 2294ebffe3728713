/*
 * Runs a network speed test on the IO dispatcher in three fixed stages: four empty GET requests
 * for latency, one capped download, then a fixed-size POST upload. Each stage reports a label
 * through stage, and the download and upload loops report running rates through progress. The
 * rates come from SpeedTestMath.mbps using byte counts and clock differences. The volatile active
 * connection and cancelled flag are shared with cancel(), which may be called from another thread.
 * An overall deadline of MAX_NANOS is enforced at every check() call.
 */
package com.obteto.androidtv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The connection factory and clock are constructor parameters, so the network access and time
 * source can be replaced.
 */
class NetworkSpeedTest(
    private val connect: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    },
    private val clock: () -> Long = System::nanoTime,
) {
    // Holds the connection in use so cancel() can disconnect it. Each stage clears it once its
    // connection is closed.
    @Volatile
    private var active: HttpURLConnection? = null

    // Once set, every later check() throws. Nothing in this class resets it.
    @Volatile
    private var cancelled = false

    // The flag is set before disconnecting so that the next check() reports cancellation.
    // Disconnecting can make a blocked read or write fail on its own.
    fun cancel() {
        cancelled = true
        active?.disconnect()
    }

    suspend fun run(
        progress: suspend (isUpload: Boolean, mbps: Double) -> Unit = { _, _ -> },
        stage: suspend (String) -> Unit = {},
    ): SpeedTestResult {
        // Returns a SpeedTestResult, or throws IOException or CancellationException from a failed
        // stage or check().
        return withContext(Dispatchers.IO) {
            try {
                val startedAt = clock()
                val deadline = startedAt + MAX_NANOS

                // Checks run in order: coroutine cancellation, then the cancelled flag, then the
                // deadline. For example, a test started at t fails at t + 40 s.
                suspend fun check() {
                    currentCoroutineContext().ensureActive()
                    if (cancelled) throw CancellationException("Prueba cancelada")
                    if (clock() >= deadline) throw IOException("Tiempo de prueba agotado")
                }

                // The nonce taken from clock() makes every URL distinct. check() runs before and
                // after the connection is created.
                suspend fun open(bytes: Long): HttpURLConnection {
                    check()
                    return connect(URL("https://speed.cloudflare.com/__down?bytes=$bytes&nonce=${clock()}")).also { connection ->
                        active = connection
                        connection.requestMethod = "GET"
                        connection.instanceFollowRedirects = false
                        connection.useCaches = false
                        connection.connectTimeout = 3_000
                        connection.readTimeout = 2_000
                        connection.setRequestProperty("Cache-Control", "no-store")
                        // Identity encoding keeps the counted bytes equal to the payload bytes.
                        connection.setRequestProperty("Accept-Encoding", "identity")
                        connection.setRequestProperty("User-Agent", "Obteto-SpeedTest/1.0")
                    }.also { check() }
                }

                stage("Midiendo latencia…")
                val latencies = mutableListOf<Double>()
                // Attempt 0 is discarded, so the median is taken over three samples.
                repeat(4) { attempt ->
                    val connection = open(0L)
                    try {
                        val requestStartedAt = clock()
                        // Only the wait for responseCode is timed. The single byte read afterwards
                        // falls outside the measured interval.
                        val status = connection.responseCode
                        if (status != 200) {
                            throw IOException("Servicio de prueba no disponible")
                        }
                        val elapsed = clock() - requestStartedAt
                        connection.inputStream.use { it.read() }
                        // The first request is not counted.
                        if (attempt > 0) {
                            // Nanoseconds become milliseconds, for example 25,000,000 ns gives
                            // 25.0.
                            latencies.add(elapsed / 1_000_000.0)
                        }
                    } finally {
                        connection.disconnect()
                        active = null
                    }
                }

                stage("Midiendo descarga…")
                val downloadConnection = open(MAX_BYTES)
                var downloadBytes = 0L
                var downloadNanos = 0L
                try {
                    val status = downloadConnection.responseCode
                    // An HTML body or a missing content type with a non-200 status is rejected. A
                    // null content type becomes empty through orEmpty.
                    if (status != 200 || downloadConnection.contentType.orEmpty().contains("text/html", ignoreCase = true)) {
                        throw IOException("Respuesta de prueba no válida")
                    }
                    downloadConnection.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        val downloadStartedAt = clock()
                        // The loop ends at MAX_BYTES, after 10 s, or at end of stream, whichever
                        // comes first.
                        while (
                            downloadBytes < MAX_BYTES &&
                            clock() - downloadStartedAt < 10_000_000_000L
                        ) {
                            check()
                            // The last read is trimmed: with 24,990,000 bytes received, it asks
                            // for 10,000 bytes instead of 65,536.
                            val read = input.read(
                                buffer,
                                0,
                                minOf(buffer.size.toLong(), MAX_BYTES - downloadBytes).toInt(),
                            )
                            if (read < 0) break
                            downloadBytes += read
                            progress(
                                false,
                                SpeedTestMath.mbps(
                                    downloadBytes,
                                    clock() - downloadStartedAt,
                                ),
                            )
                        }
                        // Elapsed time is recorded even when the loop stops early on time or end
                        // of stream.
                        downloadNanos = clock() - downloadStartedAt
                    }
                } finally {
                    downloadConnection.disconnect()
                    active = null
                }
                // Catches a cancellation or deadline that arrived during the final read.
                check()

                // Avoids computing a rate from zero bytes or zero time.
                if (downloadBytes == 0L || downloadNanos <= 0L) {
                    throw IOException("No se han recibido datos de prueba")
                }
                val downloadMbps = SpeedTestMath.mbps(downloadBytes, downloadNanos)
                progress(false, downloadMbps)

                stage("Midiendo subida…")
                // The upload connection is built directly rather than through open(), so no
                // check() runs before it is created.
                val uploadConnection = connect(URL("https://speed.cloudflare.com/__up"))
                active = uploadConnection
                uploadConnection.requestMethod = "POST"
                uploadConnection.instanceFollowRedirects = false
                uploadConnection.useCaches = false
                uploadConnection.connectTimeout = 3_000
                uploadConnection.readTimeout = 2_000
                uploadConnection.doOutput = true
                // The stream must receive exactly 10,000,000 bytes, matching the loop bound below.
                uploadConnection.setFixedLengthStreamingMode(10_000_000)
                uploadConnection.setRequestProperty("Content-Type", "application/octet-stream")
                uploadConnection.setRequestProperty("User-Agent", "Obteto-SpeedTest/1.0")

                var uploadBytes = 0L
                val uploadStartedAt = clock()
                // A daemon timer disconnects the upload after 15 s, independently of check() and
                // the deadline.
                val watchdog = Timer(true)
                watchdog.schedule(
                    object : TimerTask() {
                        override fun run() {
                            uploadConnection.disconnect()
                        }
                    },
                    15_000L,
                )
                try {
                    uploadConnection.outputStream.use { output ->
                        val buffer = ByteArray(64 * 1024)
                        // The fixed seed gives the same buffer contents on every run. The buffer
                        // is reused for each write.
                        Random(47L).nextBytes(buffer)
                        while (uploadBytes < 10_000_000L) {
                            check()
                            // After 152 full writes (9,961,472 bytes), the last write is 38,528
                            // bytes.
                            val count = minOf(buffer.size.toLong(), 10_000_000L - uploadBytes).toInt()
                            output.write(buffer, 0, count)
                            uploadBytes += count
                            progress(
                                true,
                                SpeedTestMath.mbps(uploadBytes, clock() - uploadStartedAt),
                            )
                        }
                        output.flush()
                    }
                    // Reading responseCode waits for the server to reply, so that wait is included
                    // in uploadMbps.
                    val status = uploadConnection.responseCode
                    if (status != 200) throw IOException("Servicio de subida no disponible")
                    check()
                    val uploadMbps = SpeedTestMath.mbps(uploadBytes, clock() - uploadStartedAt)
                    progress(true, uploadMbps)

                    SpeedTestResult(
                        downloadMbps = downloadMbps,
                        latencyMs = SpeedTestMath.median(latencies),
                        downloadBytes = downloadBytes,
                        uploadMbps = uploadMbps,
                        uploadBytes = uploadBytes,
                    )
                } finally {
                    // The watchdog is cancelled first so it cannot fire after this stage ends.
                    watchdog.cancel()
                    uploadConnection.disconnect()
                    active = null
                }
            } finally {
                // Covers failures outside the inner finally blocks, such as a throw in open()
                // after active was assigned.
                active?.disconnect()
                active = null
            }
        }
    }

    companion object {
        /**
         * Download cap of 25,000,000 bytes and an overall limit of 40 s expressed in nanoseconds.
         */
        const val MAX_BYTES = 25_000_000L
        const val MAX_NANOS = 40_000_000_000L
    }
}
