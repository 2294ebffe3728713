/*
 * Output stream for download bytes, plus a callback that reports usable space each time it is
 * called.
 */
package com.obteto.androidtv

import java.io.OutputStream

internal class ContentDownloadSink(
    val stream: OutputStream,
    val usableSpace: () -> Long,
)
