/*
 * Stand-in for the portal API (https://media-portal.example), used by the start and tests; not part
 * of the app. This file: the media behind /api/app/stream/<ticket> (small test-pattern files made
 * once with Debian's ffmpeg), placeholder poster PNGs and the APK-shaped update file.
 */
package com.obteto.host

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

internal class PortalMedia(private val dir: File) {
    private val segments = mutableListOf<Pair<File, Double>>()
    private val epoch = System.currentTimeMillis()

    /** Length of the movie and episode files. */
    val seconds = 20

    /** Makes the files once per machine (kept in the temp folder); a few seconds of ffmpeg. */
    fun prepare() {
        if (!File(dir, "ready").isFile) {
            val work = File(dir.path + ".tmp" + ProcessHandle.current().pid()).apply { deleteRecursively(); mkdirs() }
            File(work, "subs.srt").writeText((0..3).joinToString("\n") { "${it + 1}\n00:00:0${it * 2 + 1},000 --> 00:00:0${it * 2 + 2},500\nSubtítulo ${it + 1}\n" })
            val input = "-f lavfi -i testsrc2=size=320x180:rate=25:duration=$seconds -f lavfi -i sine=frequency=440:duration=$seconds"
            val codecs = "-c:v libx264 -preset ultrafast -profile:v baseline -pix_fmt yuv420p -g 50 -sc_threshold 0 -c:a aac -b:a 64k"
            ffmpeg("$input $codecs -movflags +faststart movie.mp4", work)
            // One title with two audio tracks and a subtitle track.
            ffmpeg("$input -f lavfi -i sine=frequency=660:duration=$seconds -i subs.srt -map 0:v -map 1:a -map 2:a -map 3:s $codecs -c:s mov_text " +
                "-metadata:s:a:0 language=spa -metadata:s:a:1 language=eng -metadata:s:s:0 language=spa -movflags +faststart multi.mp4", work)
            ffmpeg("$input $codecs -f hls -hls_time 2 -hls_list_size 0 -hls_segment_filename live%02d.ts live.m3u8", work)
            File(work, "ready").writeText("v1")
            dir.deleteRecursively()
            check(work.renameTo(dir)) { "cannot move $work" }
        }
        var length = 0.0
        File(dir, "live.m3u8").forEachLine { line ->
            if (line.startsWith("#EXTINF:")) length = line.substring(8).substringBefore(',').toDouble()
            else if (line.endsWith(".ts")) segments += File(dir, line) to length
        }
    }

    private fun ffmpeg(args: String, work: File) {
        val process = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args.split(' ')).directory(work).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0) { "ffmpeg failed: $output" }
    }

    fun file(name: String) = File(dir, if (name == "multi") "multi.mp4" else "movie.mp4")

    /** GET /api/app/stream/<ticket>[/<sequence>.ts]: the ticket's file, live playlist, segment or MPEG-TS stream. */
    fun stream(ex: HttpExchange, server: PortalServer, rest: String) {
        val ticket = server.ticket(rest.substringBefore('/')) ?: return server.json(ex, 404, server.error("La reproducción no existe."))
        val now = System.currentTimeMillis()
        if (!ticket.active(now)) return server.json(ex, 410, server.error("La reproducción ha terminado."))
        ticket.lastSeen = now
        val alive = { ticket.active(System.currentTimeMillis()) && ticket.contentId !in server.liveDown }
        if (ticket.kind != "live") return file(ex, server, ticket.file!!, server.brokenMode(ticket)) { ticket.active(System.currentTimeMillis()) }
        if (!alive()) return server.json(ex, 503, server.error("El canal no emite ahora mismo."))
        // Live time runs from the server start: segment n is due n segment lengths after it (3 ready at once).
        val segmentMs = (segments.sumOf { it.second } / segments.size * 1000).toLong()
        val current = (now - epoch) / segmentMs + 3
        fun segment(n: Long) = segments[(n % segments.size).toInt()]
        val part = rest.substringAfter('/', "")
        when {
            part.isNotEmpty() -> {
                val n = part.removeSuffix(".ts").toLongOrNull()?.takeIf { it in current - 12..current }
                    ?: return server.json(ex, 404, server.error("Segmento no disponible."))
                server.send(ex, 200, "video/mp2t", segment(n).first.readBytes())
            }
            ticket.format == "hls" -> {
                // A sliding window of four segments; each loop of the pattern is marked as a discontinuity.
                val first = maxOf(0, current - 3)
                val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${Math.ceil(segments.maxOf { it.second }).toInt()}\n")
                    .append("#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:${first / segments.size}\n")
                for (n in first..current) {
                    if (n % segments.size == 0L && n != first) text.append("#EXT-X-DISCONTINUITY\n")
                    text.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n/api/app/stream/%s/%d.ts\n", segment(n).second, ticket.id, n))
                }
                ex.responseHeaders.set("Cache-Control", "no-store")
                server.send(ex, 200, "application/vnd.apple.mpegurl", text.toString().toByteArray())
            }
            else -> {
                // MPEG-TS over HTTP: the segments one after another in real time, until stopped.
                ex.responseHeaders.set("Content-Type", "video/mp2t")
                ex.sendResponseHeaders(200, 0)
                var n = maxOf(0, current - 1)
                while (alive()) {
                    ex.responseBody.write(segment(n++).first.readBytes())
                    ex.responseBody.flush()
                    while (alive() && (System.currentTimeMillis() - epoch) / segmentMs + 3 < n) Thread.sleep(100)
                }
            }
        }
    }

    /** A file with byte ranges; "short" declares the length and sends half, "corrupt" sends an HTML page. */
    private fun file(ex: HttpExchange, server: PortalServer, file: File, broken: String?, alive: () -> Boolean) {
        if (broken == "corrupt") return server.send(ex, 200, "text/html", "<!DOCTYPE html><html><body>Error 502</body></html>".padEnd(1024).toByteArray())
        val size = file.length()
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", "video/mp4")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }?.destructured
        var start = 0L
        var end = size - 1
        if (range != null) {
            val (a, b) = range
            if (a.isEmpty()) start = maxOf(0, size - (b.toLongOrNull() ?: 0)) else {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(end, b.toLong())
            }
            if (start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */$size")
                return server.send(ex, 416, "text/plain", ByteArray(0))
            }
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        }
        ex.sendResponseHeaders(if (range != null) 206 else 200, end - start + 1)
        RandomAccessFile(file, "r").use { input ->
            input.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = (end - start + 1) / (if (broken == "short") 2 else 1)
            while (left > 0 && alive()) {
                val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                ex.responseBody.write(buffer, 0, read)
                left -= read
            }
        }
    }

    companion object {
        /** A solid-colour RGB PNG. */
        fun png(width: Int, height: Int, rgb: Int): ByteArray {
            val row = ByteArray(1 + width * 3)
            for (x in 0 until width) for (c in 0..2) row[1 + x * 3 + c] = (rgb shr (16 - 8 * c)).toByte()
            val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(height) { z.write(row) } } }
            val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
            fun chunk(type: String, body: ByteArray) = DataOutputStream(out).run {
                val typed = type.toByteArray() + body
                writeInt(body.size)
                write(typed)
                writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(byteArrayOf(8, 2, 0, 0, 0)).array())
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }

        /** A ZIP shaped like an APK (manifest, dex header, payload); the same bytes for the same version. */
        fun apk(version: String, code: Int): ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                for ((name, body) in listOf(
                    "AndroidManifest.xml" to "<manifest package=\"com.obteto.androidtv\" versionName=\"$version\" versionCode=\"$code\"/>".toByteArray(),
                    "classes.dex" to "dex\n035\u0000".toByteArray() + ByteArray(104),
                    "assets/payload.bin" to Random(code).nextBytes(384 * 1024),
                )) {
                    zip.putNextEntry(ZipEntry(name).apply { time = 1_577_836_800_000L })
                    zip.write(body)
                }
            }
        }.toByteArray()
    }
}
