package com.obteto.androidtv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the exact alarm that TvRecordings arms at a recording's start. */
class TvRecordingAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TvRecordings.receive(context, intent)
    }
}
