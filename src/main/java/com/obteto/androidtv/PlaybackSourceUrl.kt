package com.obteto.androidtv

/** The playable address of a play reply's url: portal paths are resolved against the portal. */
internal fun playbackSourceUrl(url: String): String =
    if (url.startsWith("/")) "https://media-portal.example$url" else url
