/*
 * Reads a whole stream into a UTF-8 string and fails once the bytes read would pass the given
 * limit. The constants give two such limits, of 32 MiB and 64 KiB.
 */
package com.obteto.androidtv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

object NetworkSafety {
    const val MAX_JSON_BYTES = 32 * 1024 * 1024
    const val MAX_ERROR_BYTES = 64 * 1024

    @Throws(IOException::class)
    fun readText(input: InputStream, limit: Int): String {
        require(limit > 0)
        val output = ByteArrayOutputStream(minOf(limit, DEFAULT_BUFFER_SIZE))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var copied = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Respuesta demasiado grande.
            check(read <= limit - copied) { "La respuesta supera el tamaño permitido." }
            // The check compares read against the room left, so copied never passes limit and
            // cannot overflow. For example, limit 10, copied 8 and read 3 throws.
            copied += read
            output.write(buffer, 0, read)
        }
        return output.toString("UTF-8")
    }
}
