/*
 * Keys watch state by kind and id; episodes also carry their series id.
 */
package com.obteto.androidtv

data class WatchContentKey(val kind: String, val id: String, val seriesId: String = "")
