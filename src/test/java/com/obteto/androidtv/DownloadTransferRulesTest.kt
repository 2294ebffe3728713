/*
 * Unit-tests ContentDownloadTransfer.writeVideo and checkSpace without a device. Each body streams
 * from memory into a ContentDownloadSink over the shared `written` buffer. Every rejection is
 * expected as a ContentDownloadFailure, and its clientMessage is compared with the Spanish text
 * that users see.
 */
package com.obteto.androidtv

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DownloadTransferRulesTest {
    /**
     * 2000 zero bytes with "ftyp" at offset 4, where an MP4 file carries that box type, which is
     * enough to pass the format check.
     */
    private val mp4 = ByteArray(2000).also { "ftyp".toByteArray().copyInto(it, 4) }
    private val written = ByteArrayOutputStream()

    /**
     * Every sink reports `space` free bytes; the default of Long.MAX_VALUE means space never
     * limits the write. Each progress value is collected in order.
     */
    private fun write(body: ByteArray, length: Long, space: Long = Long.MAX_VALUE): List<Int?> {
        val percents = mutableListOf<Int?>()
        runBlocking {
            ContentDownloadTransfer.writeVideo(ByteArrayInputStream(body), length, { ContentDownloadSink(written) { space } }) { percents += it }
        }
        return percents
    }

    private fun failure(block: () -> Unit) = assertThrows(ContentDownloadFailure::class.java, block).clientMessage

    @Test
    fun aWholeVideoIsKeptAndProgressStopsShortOfTheEnd() {
        // A 2000-byte body reports 25 and then 99, never 100.
        assertEquals(listOf(25, 99), write(mp4, 2000))
        assertArrayEquals(mp4, written.toByteArray())
    }

    @Test
    fun shortLongAndNonVideoBodiesAndAFullDiskFail() {
        assertEquals("El archivo se descargó incompleto.", failure { write(mp4, 4000) })
        assertEquals("El tamaño de la descarga no coincide.", failure { write(mp4, 1000) })
        // An error page is refused before anything is written.
        written.reset()
        assertEquals(
            "El archivo recibido no tiene un formato de vídeo compatible.",
            failure { write("<!DOCTYPE html><html>Error 502</html>".padEnd(1024).toByteArray(), 1024) },
        )
        assertEquals(0, written.size())
        // 32 MiB stay free; an unknown length needs only them.
        assertEquals("No hay espacio libre suficiente para la descarga.", failure { write(mp4, 2000, 32L * 1024 * 1024 + 1999) })
        // A length of -1 is unknown, so exactly 32 MiB free passes.
        ContentDownloadTransfer.checkSpace(32L * 1024 * 1024, -1)
    }
}
