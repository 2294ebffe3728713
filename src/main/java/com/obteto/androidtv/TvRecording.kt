/*
 * Immutable record of one scheduled TV recording, which derives its file name from its id.
 */
package com.obteto.androidtv

data class TvRecording(
    val id: String,
    val owner: String,
    val channel: String,
    val title: String,
    val startsAt: Long,
    val endsAt: Long,
    val parentalPolicy: String,
    val result: String? = null,
    val saved: Boolean = false,
) {
    /**
     * Recomputed on each read, so id "42" gives "Grabacion-42.ts".
     */
    val fileName: String
        get() = "Grabacion-$id.ts"
}
