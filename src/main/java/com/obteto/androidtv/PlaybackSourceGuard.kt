package com.obteto.androidtv

/** Decides whether a player still plays a granted source and what a failed keepalive means. */
internal object PlaybackSourceGuard {
    enum class KeepAliveFailure { RETRY, RENEW_LIVE, STOP }

    /** The player's current address is the granted one. */
    fun matches(sourceUrl: String, currentUrl: String?): Boolean =
        sourceUrl.isNotBlank() && sourceUrl == currentUrl

    /**
     * A refused ticket (an HTTP status) ends the grant at once; network failures are retried
     * until the third in a row. An ended live grant is asked for again where it can be.
     */
    fun keepAliveFailure(status: Int?, failures: Int, canRenewLive: Boolean): KeepAliveFailure = when {
        status == null && failures < 3 -> KeepAliveFailure.RETRY
        canRenewLive -> KeepAliveFailure.RENEW_LIVE
        else -> KeepAliveFailure.STOP
    }
}
