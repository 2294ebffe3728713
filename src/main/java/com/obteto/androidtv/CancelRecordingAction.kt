/*
 * Captures a context and recording as a click callback that calls TvRecordings.cancel.
 */
package com.obteto.androidtv

import android.content.Context

internal class CancelRecordingAction(
    private val context: Context,
    private val item: TvRecording
) : () -> Unit {
    override fun invoke() {
        TvRecordings.cancel(context, item)
    }
}
