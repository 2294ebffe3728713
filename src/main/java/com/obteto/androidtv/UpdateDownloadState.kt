/*
 * Holds one update download's display state; progress, when set, is a fraction from 0 to 1.
 */
package com.obteto.androidtv

internal data class UpdateDownloadState(
    val active: Boolean,
    val ready: Boolean,
    val message: String,
    val progress: Float? = null,
    val sizeBytes: Long? = null,
)
