/*
 * Holds an immutable snapshot of one download's target, progress, message and cancellation.
 */
package com.obteto.androidtv

data class ContentDownloadState(
    val target: ContentDownloadTarget? = null,
    val active: Boolean = false,
    val progress: Int? = null,
    val message: String = "",
    val cancelling: Boolean = false,
)
