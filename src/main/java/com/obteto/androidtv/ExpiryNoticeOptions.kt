/*
 * Flags for which of the three expiry notices may be shown.
 */
package com.obteto.androidtv

data class ExpiryNoticeOptions(
    val days15: Boolean,
    val days7: Boolean,
    val hours48: Boolean
)
