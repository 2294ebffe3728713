package com.obteto.androidtv

/**
 * Property reference to RecordingChannel.id, used as a key selector.
 */
private val ChannelIdRef = RecordingChannel::id
