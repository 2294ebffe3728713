package com.obteto.androidtv

import androidx.compose.runtime.State
import java.util.Locale

/** A preference key of the signed-in account: every account keeps its values apart. */
internal fun profileKey(username: State<String?>, name: String): String =
    "account_${username.value.orEmpty().trim().lowercase(Locale.ROOT)}_$name"

/** An episode's saved position, under the name WatchLibrary and ManualWatchEdit read. */
internal fun episodePositionKey(seriesId: State<String>, username: State<String?>, episodeId: String): String =
    profileKey(username, "episode_position_${seriesId.value}_$episodeId")

/** An episode's watched flag, under the name WatchLibrary and ManualWatchEdit read. */
internal fun episodeWatchedKey(seriesId: State<String>, username: State<String?>, episodeId: String): String =
    profileKey(username, "episode_watched_${seriesId.value}_$episodeId")

/** When the account's progress of a movie or episode was last synced (epoch ms). */
internal fun progressStateKey(username: State<String?>, kind: String, seriesId: String, id: String): String =
    profileKey(username, "progress_state_${kind}_${seriesId}_$id")
