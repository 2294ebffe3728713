/*
 * Turns an update file name into a file inside a given directory and confirms it is present and
 * plausible before use. `resolve` only validates the name and location. `ready` builds on
 * `resolve` and also checks the file's size and its first four bytes, so callers that need a
 * usable file should call `ready`.
 */
package com.obteto.androidtv

import java.io.File
import java.io.IOException

internal object LocalUpdateFile {
    fun resolve(directory: File, name: String): File {
        // The name must look like "App-tv_1.2-45.apk". Slashes are not allowed, so
        // "../App-x-1.apk" is rejected here with IllegalArgumentException.
        require(Regex("""App-[A-Za-z0-9._-]+-[0-9]+\.apk""").matches(name)) { "Archivo de actualización no válido." }

        val root = directory.canonicalFile
        val file = File(root, name).canonicalFile
        // Comparing canonical paths also rejects any name that resolves outside `directory`, such
        // as through a symlink.
        require(file.parentFile == root) { "Archivo de actualización fuera de la aplicación." }
        return file
    }

    fun ready(directory: File, name: String): File {
        val file = resolve(directory, name)
        // Accept files between 4 bytes and 150 MiB.
        if (!file.isFile || file.length() !in 4L..157_286_400L) {
            throw IOException("Actualización no disponible.")
        }
        file.inputStream().use { input ->
            val header = ByteArray(4)
            var offset = 0
            // A single read may return fewer than four bytes, so reading loops until the header is
            // full or the stream ends.
            while (offset < header.size) {
                val read = input.read(header, offset, header.size - offset)
                if (read < 0) break
                offset += read
            }
            // A file shorter than four bytes leaves `offset` below 4 and fails here too.
            if (offset != header.size || !header.contentEquals(byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 3, 4))) {
                throw IOException("Actualización no válida.")
            }
        }
        return file
    }
}
