/*
 * Downloads an app update file, first from the target's edge URL and, if that source fails, once
 * more from the central URL, returning true only when the edge copy succeeded. transfer opens a
 * connection that does not follow redirects, requires HTTP 200 and a matching Content-Length, then
 * streams into the destination while hashing with SHA-256, rejecting overlong, short or mismatched
 * data. Remote problems are wrapped in the private RemoteFailure, which triggers the fallback.
 * Local write errors become AppUpdateEdgeStorageFailure and propagate. Cancellation deletes the
 * partial file and rethrows.
 */
package com.obteto.androidtv

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal object AppUpdateEdgeDownload {
    suspend fun download(
        target: AppUpdateEdgeTarget,
        centralUrl: String,
        destination: File,
        userAgent: String,
        progress: suspend (Long, Long) -> Unit,
        connection: (String) -> HttpURLConnection = { url ->
            URL(url).openConnection() as HttpURLConnection
        }
    ): Boolean {
        try {
            transfer(target.url, target, destination, userAgent, progress, connection)
            return true
        } catch (cancelled: CancellationException) {
            // Cancellation removes the partial file before propagating, so no half-written update
            // remains.
            destination.delete()
            throw cancelled
        } catch (_: RemoteFailure) {
            // Edge source failed: discard the partial file and retry from the central URL.
            currentCoroutineContext().ensureActive()
            if (destination.exists() && !destination.delete()) {
                throw IOException("No se pudo limpiar la descarga incompleta.")
            }
            // A RemoteFailure from this second attempt is not caught, so callers see it as an
            // IOException; false marks that the central source was used.
            transfer(centralUrl, target, destination, userAgent, progress, connection)
            return false
        }
    }

    private suspend fun transfer(
        url: String,
        target: AppUpdateEdgeTarget,
        destination: File,
        userAgent: String,
        progress: suspend (Long, Long) -> Unit,
        connection: (String) -> HttpURLConnection
    ) {
        // Checks for cancellation before opening any connection.
        currentCoroutineContext().ensureActive()
        val remote = try {
            connection(url)
        } catch (error: IOException) {
            throw RemoteFailure(error)
        }
        try {
            remote.apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                // Redirects are not followed, so a 3xx reply fails the 200 check below and counts
                // as a remote failure.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("User-Agent", userAgent)
            }
            val input = try {
                if (remote.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("Descarga no disponible.")
                }
                // A missing or non-numeric Content-Length is accepted; the byte count and hash
                // checks below still enforce the size.
                remote.getHeaderField("Content-Length")?.toLongOrNull()?.let { length ->
                    if (length != target.size) throw IOException("El tamaño no coincide.")
                }
                remote.inputStream
            } catch (error: IOException) {
                throw RemoteFailure(error)
            }
            input.use { stream ->
                // Local I/O errors are reported as storage failures; remote ones pass through.
                try {
                    FileOutputStream(destination).use { file ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        var lastPercent = -1L
                        while (true) {
                            // Checked for each chunk of up to 64 KiB, so cancellation interrupts
                            // long downloads.
                            currentCoroutineContext().ensureActive()
                            val read = try {
                                stream.read(buffer)
                            } catch (error: IOException) {
                                // Read errors count as remote, which lets download fall back to
                                // the central URL.
                                throw RemoteFailure(error)
                            }
                            if (read < 0) break
                            total += read
                            // Fails as soon as more than target.size bytes arrive, instead of
                            // writing the whole oversize body.
                            if (total > target.size) {
                                throw RemoteFailure(IOException("Archivo demasiado grande."))
                            }
                            digest.update(buffer, 0, read)
                            file.write(buffer, 0, read)
                            // Progress is reported only when the integer percentage changes; for
                            // example, a size of 1,000,000 and a total of 15,000 give 1, and
                            // further reads up to 19,999 stay silent.
                            val percent = total * 100L / target.size
                            if (percent != lastPercent) {
                                progress(total, target.size)
                                lastPercent = percent
                            }
                        }
                        // Both the exact length and the lowercase hex SHA-256 digest, compared
                        // case-insensitively with target.sha256, must match.
                        val verified = total == target.size &&
                            digest.digest().joinToString("") { "%02x".format(it) }
                                .equals(target.sha256, ignoreCase = true)
                        if (!verified) {
                            throw RemoteFailure(IOException("Descarga incompleta o integridad incorrecta."))
                        }
                    }
                } catch (failure: RemoteFailure) {
                    throw failure
                } catch (error: IOException) {
                    throw AppUpdateEdgeStorageFailure(error)
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike.
            remote.disconnect()
        }
    }

    /**
     * Marks source-side problems so download can tell them apart from local storage errors.
     */
    private class RemoteFailure(cause: Throwable) : IOException(cause)
}
