package com.obteto.androidtv

import android.net.Uri
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.ResponseBody

/** Records a live stream without re-encoding. */
object LiveRecordingTransfer {
    private const val TS_PACKET = 188
    private const val MANIFEST_LIMIT = 1024L * 1024L
    private const val MAX_SEGMENT = 128L * 1024L * 1024L
    private val http by lazy {
        LegacyHttps.clientBuilder()
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Returns true when the scheduled stop time is reached, false when the stream ends or breaks off first. */
    internal suspend fun record(
        source: String, format: String, until: Long, cache: File, sink: ContentDownloadSink,
    ): Boolean = withContext(Dispatchers.IO) {
        var bytes = 0L
        val completed = sink.stream.buffered().use { output ->
            val url = source.substringBefore('#').toHttpUrlOrNull()
                ?.takeIf { it.isHttps }
                ?: throw ContentDownloadFailure("El canal no ofrece una conexión HTTPS para grabar.")
            ContentDownloadTransfer.checkSpace(sink.usableSpace(), 0)
            val remaining = until - System.currentTimeMillis()
            if (remaining <= 0) {
                throw ContentDownloadFailure("La hora de fin de la grabación ya ha pasado.")
            }
            // Reaching the stop time yields null, which becomes true; a branch finishing on its
            // own yields false because the stream ended first.
            withTimeoutOrNull(remaining) {
                when (format) {
                    "mpegts" -> {
                        fetch(url) { body, _ ->
                            val input = body.byteStream().buffered()
                            val packet = ByteArray(TS_PACKET)
                            while (readPacket(input, packet)) {
                                currentCoroutineContext().ensureActive()
                                // The space check runs every 4096 packets (770,048 bytes),
                                // including before the very first packet, when bytes is still 0.
                                if (bytes % (4096L * TS_PACKET) == 0L) {
                                    ContentDownloadTransfer.checkSpace(sink.usableSpace(), TS_PACKET.toLong())
                                }
                                output.write(packet)
                                bytes += TS_PACKET
                            }
                        }
                        false
                    }
                    "hls" -> recordPlaylist(url, cache, sink, output) { bytes += it }
                    else -> throw ContentDownloadFailure("Este formato de canal no permite grabar.")
                }
            } ?: true
        }
        // Fewer than three packets (564 bytes) counts as no video, so the recording fails even
        // when the stop time was reached.
        if (bytes < 3L * TS_PACKET) {
            throw ContentDownloadFailure("No se recibió vídeo para guardar la grabación.")
        }
        completed
    }

    private suspend fun recordPlaylist(
        start: HttpUrl, cache: File, sink: ContentDownloadSink, output: OutputStream,
        onSegment: (Long) -> Unit,
    ): Boolean {
        // The final URL is kept so that variant paths resolve against where the playlist was
        // actually served from.
        val first = fetch(start) { body, requested -> parse(body, requested) to requested }
        val mediaUrl = when (val manifest = first.first) {
            is HlsMultivariantPlaylist -> {
                // Only variants whose audio is muxed into the video stream can be recorded.
                val variant = manifest.variants.filter { variant ->
                    manifest.audios.none { audio ->
                        audio.groupId == variant.audioGroupId && audio.url != null
                    }
                }.maxByOrNull { it.format.bitrate }
                    ?: throw ContentDownloadFailure(
                        "Este canal envía el audio por separado y no se puede grabar en este formato.",
                    )
                resolve(first.second, variant.url.toString())
            }
            is HlsMediaPlaylist -> first.second
            else -> throw ContentDownloadFailure("El canal no ofrece una lista de reproducción válida.")
        }
        // A media playlist from the first request is reused, so the first loop pass does not fetch
        // it again.
        var parsed = first.first as? HlsMediaPlaylist
        var nextSequence: Long? = null
        var continuous = true
        val segmentFile = File.createTempFile("live-segment-", ".part", cache)
        try {
            while (true) {
                val playlist = parsed ?: fetch(mediaUrl) { body, requested ->
                    parse(body, requested) as? HlsMediaPlaylist
                        ?: throw ContentDownloadFailure("El canal devolvió una lista de reproducción incompatible.")
                }
                if (playlist.segments.isNotEmpty()) {
                    // nextSequence holds the next sequence number to write; on the first pass it
                    // starts at the newest segment, so recording begins at the live edge.
                    val sequence = nextSequence ?: (playlist.mediaSequence + playlist.segments.lastIndex)
                    // Segments already dropped from the playlist mean the recording has a hole.
                    if (sequence < playlist.mediaSequence) continuous = false
                    val base = playlist.baseUri.toHttpUrlOrNull() ?: throw IOException()
                    // Converts the sequence number into a list index, capped at the list size so a
                    // playlist that has not advanced writes nothing.
                    val from = (maxOf(sequence, playlist.mediaSequence) - playlist.mediaSequence)
                        .coerceAtMost(playlist.segments.size.toLong()).toInt()
                    for (index in from until playlist.segments.size) {
                        currentCoroutineContext().ensureActive()
                        val segment = playlist.segments[index]
                        // Advanced before the gap check so that skipped gap segments are not
                        // requested again.
                        nextSequence = playlist.mediaSequence + index + 1
                        if (segment.hasGapTag) {
                            continuous = false
                            continue
                        }
                        // Only plain, unencrypted whole-file segments are accepted;
                        // byteRangeLength is negative when the segment has no byte range.
                        if (segment.fullSegmentEncryptionKeyUri != null ||
                            segment.drmInitData != null ||
                            segment.initializationSegment != null ||
                            segment.byteRangeLength >= 0
                        ) {
                            throw ContentDownloadFailure(
                                "Este canal no ofrece segmentos MPEG-TS completos para grabar.",
                            )
                        }
                        val segmentUrl = resolve(base, segment.url)
                        val downloaded = fetch(segmentUrl) { response, _ ->
                            val declared = response.contentLength()
                            if (declared > MAX_SEGMENT) {
                                throw ContentDownloadFailure(
                                    "Un segmento de vídeo supera el tamaño permitido.",
                                )
                            }
                            // Segments are staged in a temp file so a failed or truncated download
                            // never reaches the recording output.
                            segmentFile.outputStream().buffered().use { output ->
                                val input = response.byteStream().buffered()
                                val packet = ByteArray(TS_PACKET)
                                var length = 0L
                                while (readPacket(input, packet)) {
                                    if (length % (4096L * TS_PACKET) == 0L) {
                                        currentCoroutineContext().ensureActive()
                                    }
                                    length += TS_PACKET
                                    if (length > MAX_SEGMENT) {
                                        throw ContentDownloadFailure(
                                            "Un segmento de vídeo supera el tamaño permitido.",
                                        )
                                    }
                                    output.write(packet)
                                }
                                // Accept-Encoding is identity, so a declared length must match the
                                // bytes read exactly; a length that is not a multiple of 188
                                // always fails here.
                                if (length == 0L || declared >= 0 && length != declared) throw IOException(
                                    "El segmento llegó incompleto.",
                                )
                                length
                            }
                        }
                        // Space is checked against the real segment size only after it has
                        // downloaded completely.
                        ContentDownloadTransfer.checkSpace(sink.usableSpace(), downloaded)
                        segmentFile.inputStream().use { it.copyTo(output) }
                        onSegment(downloaded)
                    }
                }
                if (playlist.hasEndTag) return false
                // A hole in the stream ends the recording once the current playlist is written.
                if (!continuous && nextSequence != null) return false
                // Polls at half the target duration: a 6,000,000 µs target gives 3,000 ms, clamped
                // to between 0.5 and 5 seconds.
                delay((playlist.targetDurationUs / 2_000L).coerceIn(500L, 5_000L))
                parsed = null
            }
        } finally {
            segmentFile.delete()
        }
    }

    private fun parse(body: ResponseBody, url: HttpUrl): HlsPlaylist {
        val source = body.source()
        // Asking for one byte past the limit is what makes an oversized manifest detectable; a
        // shorter body simply ends early.
        source.request(MANIFEST_LIMIT + 1)
        if (source.buffer.size > MANIFEST_LIMIT) throw IOException("Lista de reproducción demasiado grande.")
        return HlsPlaylistParser().parse(Uri.parse(url.toString()), source.inputStream())
    }

    private fun resolve(base: HttpUrl, path: String): HttpUrl =
        base.resolve(path)
            ?.takeIf { it.isHttps }
            ?: throw ContentDownloadFailure("La grabación requiere una conexión HTTPS.")

    private suspend fun <T> fetch(
        url: HttpUrl, read: suspend (ResponseBody, HttpUrl) -> T,
    ): T = coroutineScope {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Uni")
            .header("Accept-Encoding", "identity")
            .build()
        val call = http.newCall(request)
        // Started undispatched so the waiter is in place before execute blocks; cancelling this
        // scope then cancels the blocking call.
        val cancel = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            call.execute().use {
                val body = it.body
                // Checks the final URL after redirects, so a redirect away from HTTPS is rejected.
                if (!it.isSuccessful || body == null || !it.request.url.isHttps) throw IOException()
                read(body, it.request.url)
            }
        } catch (error: IOException) {
            // An IOException caused by cancellation is turned into the cancellation itself rather
            // than reported as a network error.
            currentCoroutineContext().ensureActive()
            throw error
        } finally {
            // Stops the waiter so coroutineScope can return once the call has finished.
            cancel.cancel()
        }
    }

    internal fun readPacket(input: InputStream, packet: ByteArray): Boolean {
        val first = input.read()
        if (first == -1) return false
        // Every packet must start with the 0x47 sync byte, which keeps reads aligned to 188-byte
        // packets.
        if (first != 0x47) throw ContentDownloadFailure(
            "El canal no envía vídeo MPEG-TS compatible.",
        )
        packet[0] = first.toByte()
        var offset = 1
        while (offset < packet.size) {
            val read = input.read(packet, offset, packet.size - offset)
            // End of stream partway through a packet means it was truncated.
            if (read <= 0) throw IOException("El paquete de vídeo llegó incompleto.")
            offset += read
        }
        return true
    }
}
