package com.obteto.androidtv

/** The playable address of a play reply's url: portal paths are resolved against the portal. */
internal fun playbackSourceUrl(url: String): String = portalUrl(url)

/** An address given as a portal path ("/api/app/…") made absolute; other addresses stay. */
internal fun portalUrl(path: String): String =
    if (path.startsWith("/")) "https://media-portal.example$path" else path
