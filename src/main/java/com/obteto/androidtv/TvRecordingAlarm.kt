package com.obteto.androidtv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the exact alarm that TvRecordings arms at a recording's start, and the end of a boot,
 * which clears every alarm: the pending recordings' alarms are armed again.
 */
class TvRecordingAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            TvRecordings.restoreAlarms(context)
        } else {
            TvRecordings.receive(context, intent)
        }
    }
}
