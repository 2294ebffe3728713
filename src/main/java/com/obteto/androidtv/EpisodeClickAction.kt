/*
 * Binds one episode to a callback as a reusable no-argument click action.
 */
package com.obteto.androidtv

internal class EpisodeClickAction(
    private val onEpisode: (Entry) -> Unit,
    private val episode: Entry,
) : () -> Unit {
    override fun invoke() {
        onEpisode(episode)
    }
}
