/*
 * Downloads a video into a caller-supplied sink over HTTPS, or copies a given stream into a
 * partial file, and rejects bodies that look wrong before and while writing. The URL entry point
 * builds an uncompressed HTTPS request and hands the call to the call-based transfer. That
 * transfer runs it on the IO dispatcher, ties coroutine cancellation to cancelling the call, and
 * requires a 200 response with a body. The stream-writing step reads a header, checks its magic
 * bytes, and only then opens the output. It then copies chunks, checking free space, the
 * advertised length and cancellation, and reports progress as it goes.
 */
package com.obteto.androidtv

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.use
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal object ContentDownloadTransfer {
    /**
     * Built on first use and shared by every URL download; followSslRedirects(false) stops OkHttp
     * from following redirects that switch between HTTP and HTTPS.
     */
    private val client: OkHttpClient by lazy {
        LegacyHttps.clientBuilder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_INACTIVITY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .followSslRedirects(false)
            .build()
    }

    fun checkSpace(
        usableSpace: Long,
        remaining: Long,
    ) {
        // Keeps a 32 MiB reserve. For example, 100 MiB usable and 70 MiB remaining gives 68 < 70,
        // so it throws. An unknown length of -1 is coerced to 0, so only the reserve must be free.
        if (usableSpace - RESERVED_BYTES < remaining.coerceAtLeast(0L)) {
            throw ContentDownloadFailure("No hay espacio libre suficiente para la descarga.")
        }
    }

    suspend fun transfer(
        url: String,
        openOutput: () -> ContentDownloadSink,
        progress: (Int?) -> Unit,
    ) {
        val request =
            Request
                .Builder()
                .url(url)
                // An uncompressed body keeps the byte count comparable with
                // the advertised content length used for progress.
                .header("Accept-Encoding", "identity")
                .header("User-Agent", "Uni")
                .build()
        // Checked on the parsed URL before any call is created, so a plain HTTP address never
        // reaches the network.
        if (!request.url.isHttps) {
            throw ContentDownloadFailure("El archivo no está disponible por HTTPS.")
        }
        transfer(client.newCall(request), openOutput, progress)
    }

    suspend fun writeVideo(
        input: InputStream,
        length: Long,
        partial: File,
        progress: (Int?) -> Unit,
    ) {
        // A path without a parent directory fails here, before the input is read.
        val parent = partial.parentFile ?: throw ContentDownloadFailure(
            "No se pudo abrir el almacenamiento.",
        )
        // An early check before any input is read; the stream-writing step repeats it once the
        // output is open.
        checkSpace(parent.usableSpace, length)
        writeVideo(
            input = input,
            length = length,
            openOutput = { ContentDownloadSink(FileOutputStream(partial)) { parent.usableSpace } },
            progress = progress,
        )
    }

    internal suspend fun transfer(
        call: okhttp3.Call,
        openOutput: () -> ContentDownloadSink,
        progress: (Int?) -> Unit,
    ) = withContext(Dispatchers.IO) {
        coroutineScope {
            // Set in the outer finally so the bridge does not cancel a call that has already
            // finished normally.
            val completed = AtomicBoolean(false)
            // Cancelling the call closes its socket, so the blocking transfer
            // stops when the coroutine is cancelled.
            val cancellationBridge =
                launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        if (!completed.get()) {
                            call.cancel()
                        }
                    }
                }
            try {
                call.execute().use { response ->
                    val body = response.body
                    // Only an exact 200 is accepted, so 206 partial content or other 2xx codes
                    // fail too.
                    if (response.code != 200 || body == null) {
                        throw ContentDownloadFailure(
                            "El servidor no devolvió un archivo de vídeo descargable.",
                        )
                    }
                    // contentLength() is -1 when the server sends no length, which disables the
                    // length checks and makes progress null.
                    body.byteStream().use { input ->
                        writeVideo(input, body.contentLength(), openOutput, progress)
                    }
                }
            } catch (e: IOException) {
                // An I/O error caused by cancelling the call surfaces as cancellation.
                currentCoroutineContext().ensureActive()
                // Reached only while the coroutine is still active, so a genuine network error
                // keeps its IOException.
                throw e
            } finally {
                completed.set(true)
                // Ends the bridge; because completed is already true, its finally leaves the call
                // alone.
                cancellationBridge.cancel()
            }
        }
    }

    internal suspend fun writeVideo(
        input: InputStream,
        length: Long,
        openOutput: () -> ContentDownloadSink,
        progress: (Int?) -> Unit,
    ) {
        // Blocking reads check for cancellation between chunks.
        val coroutineContext = currentCoroutineContext()
        val buffer = ByteArray(BUFFER_BYTES)
        var headerCount = 0
        // A single read may return fewer bytes, so this loops until 512 bytes arrive or the stream
        // ends; a short header then fails any pattern that needs more bytes.
        while (headerCount < HEADER_BYTES) {
            coroutineContext.ensureActive()
            val read = input.read(buffer, headerCount, HEADER_BYTES - headerCount)
            if (read < 0) break
            headerCount += read
        }
        if (!isVideo(buffer, headerCount)) {
            throw ContentDownloadFailure("El archivo recibido no tiene un formato de vídeo compatible.")
        }
        val output = openOutput()
        // Closing the buffered wrapper flushes and closes the sink's stream even when a check
        // throws midway.
        output.stream.buffered().use { openedOutput ->
            checkSpace(output.usableSpace.invoke(), length)
            // The header bytes are already in the buffer and count toward the total.
            var written = headerCount.toLong()
            openedOutput.write(buffer, 0, headerCount)
            progress(downloadPercent(written, length))
            // With a 512-byte header, the first periodic check happens at 4 MiB + 512 written.
            var nextSpaceCheck = written + SPACE_CHECK_INTERVAL_BYTES
            while (true) {
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                val acceptedWritten = written + read.toLong()
                // Reject bodies longer than the advertised length.
                if (length >= 0L && acceptedWritten > length) {
                    throw ContentDownloadFailure("El tamaño de la descarga no coincide.")
                }

                written = acceptedWritten
                // Free space is re-checked periodically while writing.
                if (written >= nextSpaceCheck) {
                    // Only the current chunk size must fit above the reserve here. For example,
                    // with a 64 KiB read, usable space must exceed 32 MiB + 64 KiB.
                    checkSpace(output.usableSpace.invoke(), read.toLong())
                    nextSpaceCheck = written + SPACE_CHECK_INTERVAL_BYTES
                }
                openedOutput.write(buffer, 0, read)
                progress(downloadPercent(written, length))
            }
            // A body shorter than the advertised length fails; with an unknown length, any size is
            // accepted.
            if (length >= 0L && written != length) {
                throw ContentDownloadFailure("El archivo se descargó incompleto.")
            }
        }
    }

    /**
     * Bytes are masked to 0–255 before comparing. The MPEG-TS test needs sync bytes 0x47 at
     * offsets 0, 188 and 376, so at least 377 header bytes, which fit within the 512 read.
     */
    internal fun isVideo(
        data: ByteArray,
        count: Int,
    ): Boolean {
        fun matches(
            offset: Int,
            vararg expected: Int,
        ): Boolean =
            count >= offset + expected.size &&
                expected.indices.all { index ->
                    (data[offset + index].toInt() and 0xff) == expected[index]
                }

        // Magic bytes reject HTML/text error pages.
        return matches(4, 'f'.code, 't'.code, 'y'.code, 'p'.code) || // MP4/QuickTime
            matches(0, 0x1a, 0x45, 0xdf, 0xa3) || // EBML/Matroska
            (
                matches(0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) &&
                    matches(8, 'A'.code, 'V'.code, 'I'.code, ' '.code)
            ) || // AVI
            matches(0, 'F'.code, 'L'.code, 'V'.code, 1) || // FLV
            matches(0, 0, 0, 1, 0xba) || // MPEG-PS
            (
                matches(0, 0x47) &&
                    matches(188, 0x47) &&
                    matches(376, 0x47)
            ) // MPEG-TS
    }

    internal fun downloadPercent(
        written: Long,
        length: Long,
    ): Int? {
        // Zero or negative lengths yield null, meaning the progress is indeterminate.
        if (length <= 0L) return null
        // For example, 50 of 200 bytes gives 25. A complete download gives 100, which is capped to
        // 99.
        return (written * 100.0 / length).toInt().coerceIn(0, 99)
    }

    private const val BUFFER_BYTES = 64 * 1024
    /**
     * Must stay no larger than BUFFER_BYTES, since the header is read into the same buffer.
     */
    private const val HEADER_BYTES = 512
    private const val CONNECT_TIMEOUT_SECONDS = 15L
    /**
     * This is OkHttp's read timeout, the maximum idle time between reads, not a limit on the whole
     * download.
     */
    private const val READ_INACTIVITY_TIMEOUT_SECONDS = 15L
    private const val RESERVED_BYTES = 32L * 1024L * 1024L
    private const val SPACE_CHECK_INTERVAL_BYTES = 4L * 1024L * 1024L
}
