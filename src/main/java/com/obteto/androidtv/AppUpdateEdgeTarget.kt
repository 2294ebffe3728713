package com.obteto.androidtv

/** A validated APK download target. */
internal data class AppUpdateEdgeTarget(val url: String, val sha256: String, val size: Long)
