/*
 * Where a download is written: open a sink, then complete or discard it.
 */
package com.obteto.androidtv

internal interface ContentDownloadDestination {
    fun open(): ContentDownloadSink
    fun complete()
    fun discard()
}
