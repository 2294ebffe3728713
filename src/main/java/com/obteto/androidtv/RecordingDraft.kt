/*
 * Bundles a channel, title and start and end values into one immutable value.
 */
package com.obteto.androidtv

data class RecordingDraft(
    val channel: RecordingChannel,
    val title: String,
    val start: Long,
    val end: Long,
)
