/*
 * Binds one channel to the select callback so it can run as an action with no arguments.
 */
package com.obteto.androidtv

internal class TvGuideSelectChannelAction(
    private val onSelectChannel: (Entry) -> Unit,
    private val channel: Entry,
) : () -> Unit {
    override fun invoke() {
        onSelectChannel(channel)
    }
}
