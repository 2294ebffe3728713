/*
 * Property reference to TvRecording.id, usable as a function from recording to id.
 */
package com.obteto.androidtv

internal val TvRecordingIdRef = TvRecording::id
