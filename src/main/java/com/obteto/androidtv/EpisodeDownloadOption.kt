package com.obteto.androidtv

/**
 * One selectable download option for an episode.
 *
 * @property title Title of the option.
 * @property downloaded Whether this option is already downloaded.
 */
data class EpisodeDownloadOption(
    val title: String,
    val downloaded: Boolean,
)
