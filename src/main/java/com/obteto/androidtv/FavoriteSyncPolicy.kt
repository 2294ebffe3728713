/*
 * Sync rules for favourites: new revisions exceed now and both known times, acks need an exact
 * match, and upload happens when pending, locally newer, or remote unset.
 */
package com.obteto.androidtv

object FavoriteSyncPolicy {
    fun nextRevision(localTime: Long, remoteTime: Long, now: Long): Long =
        maxOf(now, localTime + 1, remoteTime + 1)

    fun canAcknowledge(sentTime: Long, currentTime: Long): Boolean = sentTime == currentTime

    fun shouldUpload(
        pending: Boolean,
        localTime: Long,
        remoteTime: Long,
        hasLocal: Boolean,
    ): Boolean = pending || localTime > remoteTime || remoteTime == 0L && hasLocal
}
