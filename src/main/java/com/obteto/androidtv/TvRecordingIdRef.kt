package com.obteto.androidtv

/**
 * Property reference to TvRecording.id, used as a key selector.
 */
private val TvRecordingIdRef = TvRecording::id
