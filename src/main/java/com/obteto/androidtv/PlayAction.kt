/*
 * Click callback that hands its captured recording to onPlay when invoked.
 */
package com.obteto.androidtv

internal class PlayAction(
    private val onPlay: (TvRecording) -> Unit,
    private val item: TvRecording
) : () -> Unit {
    override fun invoke() {
        onPlay(item)
    }
}
