package com.obteto.androidtv

/**
 * The engine that plays video: ExoPlayer unless the settings saved another one under
 * [PREFERENCE] in the app's preferences.
 */
enum class PlaybackEngine {
    EXO,
    NATIVE,
    VLC;

    companion object {
        const val PREFERENCE = "playback_engine"

        /** An absent or unknown name gives ExoPlayer. */
        fun from(value: String?) = entries.firstOrNull { it.name == value } ?: EXO
    }
}
