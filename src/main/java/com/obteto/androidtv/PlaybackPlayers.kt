package com.obteto.androidtv

import android.content.Context
import android.os.Build
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.compose.runtime.DisposableEffectResult

/**
 * A player on the engine chosen in the settings. ExoPlayer reads through the app's HTTPS client,
 * VOD through the shared buffer cache; on devices PlaybackAudioCompatibility names, audio is kept
 * to stereo.
 */
internal fun createPlaybackPlayer(context: Context, live: Boolean, television: Boolean): Player {
    val engine = PlaybackEngine.from(
        context.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE).getString(PlaybackEngine.PREFERENCE, null),
    )
    if (engine != PlaybackEngine.EXO) return AlternatePlayer(context, engine, live)
    val stereo = PlaybackAudioCompatibility.zteStereo(
        television, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS.toList(),
    )
    val http = OkHttpDataSource.Factory(LegacyHttps.clientBuilder().build()).setUserAgent("Uni")
    val upstream = DefaultDataSource.Factory(context, http)
    val cache = if (live) null else VodBufferCache.get(context)
    val source = cache?.let {
        CacheDataSource.Factory()
            .setCache(UrlPrivateCache(it))
            .setUpstreamDataSourceFactory(upstream)
            .setCacheKeyFactory { spec -> playbackCacheKey(spec.uri.toString()) }
    } ?: upstream
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(source))
        .build()
        .also { player ->
            if (stereo) {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setMaxAudioChannelCount(2)
                    .build()
            }
            attachExoDiagnostics(context, player, live, stereo)
        }
}

/** The media item of a play reply's url and format ("hls", "mpegts" or "file"), named by [id]. */
internal fun playbackMediaItem(url: String, format: String, id: String): MediaItem = MediaItem.Builder()
    .setMediaId(id)
    .setUri(url)
    .setMimeType(
        when (format) {
            "hls" -> MimeTypes.APPLICATION_M3U8
            "mpegts" -> MimeTypes.VIDEO_MP2T
            else -> null
        },
    )
    .build()

/** The ticket of a playback url: the sealed reply's, or the portal stream path's; null for files. */
internal fun playbackTicket(url: String): String? = DirectPlayback.ticket(url)
    ?: url.substringAfter("/api/app/stream/", "").substringBefore('/').substringBefore('#')
        .takeIf { it.length == 32 }

/**
 * Holds the ticket of [url] while it plays: keepalives every 10 s and, once released, its stop.
 * [renewLive] asks again for a live stream whose ticket the portal refused.
 */
internal fun retainPlayback(url: String, session: String?, player: Player, renewLive: (() -> Unit)?): DisposableEffectResult {
    val ticket = playbackTicket(url)?.takeIf { session != null }
    val heartbeat = ticket?.let {
        PlaybackStops.retain(it)
        PlaybackStops.keepAlive(it, session!!, player, DirectPlayback.ticket(url) != null, url, renewLive)
    }
    return PlaybackConnectionDisposable(heartbeat, ticket, session)
}
