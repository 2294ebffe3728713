package com.obteto.androidtv

/** The part of the app a playback belongs to: live TV, movies or series. */
enum class PlaybackSection { TV, MOVIES, SERIES }
