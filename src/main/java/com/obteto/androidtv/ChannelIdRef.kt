/*
 * Property reference to RecordingChannel.id, usable as a function from channel to id.
 */
package com.obteto.androidtv

internal val ChannelIdRef = RecordingChannel::id
