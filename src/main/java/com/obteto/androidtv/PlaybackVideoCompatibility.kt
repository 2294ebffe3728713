package com.obteto.androidtv

object PlaybackVideoCompatibility {
    /**
     * libVLC decodes video in software on Fire TV devices before API 28, whose hardware decoders
     * it cannot drive; every other case keeps hardware decoding.
     */
    fun vlcSoftwareVideo(engine: PlaybackEngine, television: Boolean, manufacturer: String, api: Int, fireTv: Boolean) =
        engine == PlaybackEngine.VLC && television &&
            (fireTv || manufacturer.equals("Amazon", ignoreCase = true)) && api < 28
}
