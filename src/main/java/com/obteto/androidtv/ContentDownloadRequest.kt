/*
 * Describes one download: its target, a title and a session string.
 */
package com.obteto.androidtv

internal class ContentDownloadRequest(
    val target: ContentDownloadTarget,
    val title: String,
    val session: String,
)
