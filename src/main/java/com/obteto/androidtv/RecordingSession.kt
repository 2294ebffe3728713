package com.obteto.androidtv

import android.content.Context

/** The stored session a scheduled recording runs under, or null once the user signed out. */
internal fun recordingSession(context: Context): String? = SessionTokenStore.read(context)
