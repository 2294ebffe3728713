/*
 * Adapts either Android's MediaPlayer or LibVLC, chosen per instance by the engine argument, to
 * Media3's Player by extending SimpleBasePlayer: its handle* overrides drive whichever engine
 * exists, and getState rebuilds a snapshot from private fields. Engine listeners update fields
 * such as ready, phase, videoSize and cues, then call invalidateState so Media3 reads getState
 * again. Video output reaches the engine through setSurface, either directly or via SurfaceHolder
 * and TextureView callbacks; for VLC, a SurfaceView or TextureView is bound to its vout. VLC stop
 * and final release run on one background thread. playbackGeneration discards events and deferred
 * prepares left over from an earlier item, and handlePrepare waits for any pending VLC stop.
 */
package com.obteto.androidtv

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executors
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.interfaces.IVLCVout
import android.media.MediaPlayer as NativePlayer
import android.media.MediaPlayer.TrackInfo as NativeTrackInfo
import org.videolan.libvlc.Media as VlcMedia
import org.videolan.libvlc.MediaPlayer as VlcPlayer

/**
 * engine decides which engine objects are built; the other stays null, so each engine?. call is a
 * no-op for the engine not in use. live disables seeking, duration and the seek commands.
 * nativePlayerFactory and vlcStop can be swapped for other implementations.
 */
internal class AlternatePlayer(
    private val context: Context,
    engine: PlaybackEngine,
    private val live: Boolean,
    softwareVlcVideoOverride: Boolean? = null,
    nativePlayerFactory: () -> NativePlayer = { NativePlayer() },
    private val vlcStop: (VlcPlayer) -> Unit = { it.stop() },
) : SimpleBasePlayer(Looper.getMainLooper()) {
    // True only for the VLC engine. A non-null override wins; otherwise the value comes from
    // device traits. When true, prepareNow turns off VLC's hardware decoder and forces avcodec
    // with no hardware acceleration.
    private val softwareVlcVideo = engine == PlaybackEngine.VLC &&
        (softwareVlcVideoOverride ?: PlaybackVideoCompatibility.vlcSoftwareVideo(
            engine,
            isTelevisionDevice(context),
            Build.MANUFACTURER,
            Build.VERSION.SDK_INT,
            context.packageManager.hasSystemFeature("amazon.hardware.fire_tv"),
        ))

    // Every engine, surface and lifecycle event in this class is recorded here under a short tag
    // with integer details.
    private val diagnostics = PlayerDiagnostics.Recorder(context, engine, live, softwareVlcVideo)
    // Whether this is non-null is what selects the MediaPlayer branch in every method below.
    private val nativePlayer = if (engine == PlaybackEngine.NATIVE) nativePlayerFactory() else null
    // Created only for the VLC engine, with quiet logging, no audio time stretching and no title
    // overlay; handleRelease releases it on the engine thread after the VLC player.
    private val library = if (engine == PlaybackEngine.VLC) {
        LibVLC(
            context,
            arrayListOf(
                "--quiet",
                "--no-audio-time-stretch",
                "--no-video-title-show",
            ),
        )
    } else {
        null
    }
    private val vlc = library?.let(::VlcPlayer)
    // A single worker thread, so a queued VLC stop always finishes before the final release task
    // runs. It is a daemon thread, and handleRelease shuts it down after its release task.
    private val engineShutdown = Executors.newSingleThreadExecutor {
        Thread(it, "Obteto-engine-stop").apply { isDaemon = true }
    }
    // Moves work finished on the engine thread back to the main looper, where this player's state
    // lives.
    private val mainHandler = Handler(Looper.getMainLooper())

    private var item: MediaItem? = null
    // The last playWhenReady asked for; if the engine is not ready yet, the prepared listener or
    // the VLC Playing event applies it later.
    private var requestedPlay = false
    // True from engine readiness until stopEngine, fail or release; it gates position, length,
    // bindings and direct seeks.
    private var ready = false
    // Reported as the playback state only while an item exists; getState reports IDLE when there
    // is none.
    private var phase = Player.STATE_IDLE
    private var failure: PlaybackException? = null
    // Start or seek position in milliseconds, used before the engine is ready and as the fallback
    // when the engine cannot be queried. VLC clears it once applied on Playing; MediaPlayer keeps
    // it.
    private var pendingPosition = 0L
    // Media3 volume, 0 to 1; VLC gets it scaled to a percentage, so 0.5 becomes 50.
    private var level = 1f
    private var speed = PlaybackParameters.DEFAULT
    private var selection = TrackSelectionParameters.DEFAULT
    private var videoSize = VideoSize.UNKNOWN
    private var cues = CueGroup.EMPTY_TIME_ZERO
    // One-shot flag: getState reports it and then clears it, so each first frame is reported once.
    private var firstFrame = false
    private var currentSurface: Surface? = null
    // A Surface built here from a TextureView's SurfaceTexture; this class owns it and must
    // release it, unlike currentSurface.
    private var ownedSurface: Surface? = null
    // The object last given to handleSetVideoOutput, compared by identity to skip repeats and to
    // match clear requests.
    private var output: Any? = null
    private var holder: SurfaceHolder? = null
    private var texture: TextureView? = null
    // Video output count from the last VLC Vout event, reset on each prepare.
    private var vlcVideoOutputs = 0
    private var released = false
    // Incremented by stopEngine; listeners and deferred prepares capture it and drop their work
    // when it no longer matches.
    private var playbackGeneration = 0
    // Set when VLC play is called, so requestVlcStop only queues a stop when there is playback to
    // stop.
    private var vlcStarted = false
    // The last buffer size pushed to the view, so setFixedSize and setDefaultBufferSize run only
    // when VLC's layout really changes.
    private var vlcBufferSize: Pair<Int, Int>? = null
    // A separate handler, so removeCallbacks clears pending snapshots without touching posts on
    // mainHandler.
    private val diagnosticHandler = Handler(Looper.getMainLooper())
    // Records engine state for diagnostics, only while the player is unreleased and ready; the VLC
    // branch checks vout and view attachment, the native branch checks track selection and codec.
    private val diagnosticSnapshot = Runnable {
        if (!released && ready) {
            vlc?.let {
                // A throwing attachment check counts as not attached instead of ending the
                // snapshot.
                val voutAttached = runCatching { it.vlcVout.areViewsAttached() }.getOrDefault(false)
                // Each view type exposes readiness differently; with no VLC-bound view, the
                // current Surface's validity stands in.
                val viewAttached = when (val view = vlcView) {
                    is SurfaceView -> view.holder.surface.isValid
                    is TextureView -> view.isAvailable
                    else -> currentSurface?.isValid == true
                }
                val surfaceAttached = currentSurface?.isValid == true
                val surfaceReady = AlternateOutputDiagnostics.surfaceReady(
                    true,
                    surfaceAttached,
                    voutAttached,
                    viewAttached,
                )
                // Positions are clamped to Int.MAX_VALUE milliseconds, about 24.8 days, to fit an
                // Int argument.
                diagnostics.add("vlc_state", phase, videoSize.width, videoSize.height, if (surfaceReady) 1 else 0, vlcVideoOutputs, position().coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                diagnostics.add("vlc_tracks", it.videoTrack, it.audioTrack, vlcView?.width ?: 0, vlcView?.height ?: 0)
            } ?: run {
                // Empty when there is no MediaPlayer or when reading track info throws.
                val tracks = nativePlayer
                    ?.let { runCatching { it.trackInfo }.getOrDefault(emptyArray<NativeTrackInfo>()) }
                    .orEmpty()
                val videoTracks = tracks.indices.filter { tracks[it].trackType == NativeTrackInfo.MEDIA_TRACK_TYPE_VIDEO }
                // -2 marks a selection that could not be read, kept apart from any index the
                // player returns.
                val videoTrack = nativePlayer
                    ?.let { runCatching { it.getSelectedTrack(NativeTrackInfo.MEDIA_TRACK_TYPE_VIDEO) }.getOrDefault(-2) }
                    ?: -2
                diagnostics.add("state", phase, videoSize.width, videoSize.height, if (currentSurface?.isValid == true) 1 else 0, videoTrack, videoTracks.nativeVideoTrackIndex(videoTrack), videoTracks.size, position().coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                // MediaPlayer.getMetrics exists from API 26, so older devices skip the codec
                // entry; any failure reading it is swallowed.
                if (nativePlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    runCatching {
                        diagnostics.codec(nativePlayer?.metrics?.getString("android.media.mediaplayer.video.codec"))
                    }
                }
            }
        }
    }
    // Pushes the VLC-bound view's laid-out size to the vout window, only while that view is still
    // the output and has a non-zero area; left 0, right 1920, top 0, bottom 1080 gives 1920×1080.
    private val vlcViewLayout = View.OnLayoutChangeListener { view, left, top, right, bottom, _, _, _, _ ->
        if (!released && output === view && right > left && bottom > top) {
            vlc?.vlcVout?.setWindowSize(right - left, bottom - top)
        }
    }
    private var vlcView: View? = null
    // Runs on each new VLC video layout. It resizes the view's buffer to the decoded size once per
    // change, then publishes a VideoSize with the visible size and the pixel aspect ratio, and
    // finally invalidates state. Zero sizes are ignored.
    private val vlcLayoutListener = IVLCVout.OnNewVideoLayoutListener { _, width, height, visibleWidth, visibleHeight, pixelWidth, pixelHeight ->
        if (!released && width > 0 && height > 0) {
            if (vlcBufferSize != width to height) {
                val view = vlcView
                // A SurfaceView gets the fixed size on its own holder; otherwise the holder kept
                // from a SurfaceHolder output is used, if any.
                ;(view as? SurfaceView)?.holder?.setFixedSize(width, height)
                    ?: holder?.setFixedSize(width, height)
                (view as? TextureView)?.surfaceTexture?.setDefaultBufferSize(width, height)
                vlcBufferSize = width to height
                diagnostics.add("vlc_buffer", width, height)
            }
            // Visible dimensions win when positive; pixel 4 by 3 gives a ratio of 4/3 ≈ 1.33, and
            // unknown pixel dimensions give 1.
            videoSize = VideoSize(
                visibleWidth.takeIf { it > 0 } ?: width,
                visibleHeight.takeIf { it > 0 } ?: height,
                0,
                if (pixelWidth > 0 && pixelHeight > 0) {
                    pixelWidth.toFloat() / pixelHeight
                } else {
                    1f
                },
            )
            invalidateState()
        }
    }

    // Cancels pending snapshots, then takes two: one 2 seconds and one 8 seconds after readiness.
    private fun scheduleDiagnosticSnapshot() {
        diagnosticHandler.removeCallbacks(diagnosticSnapshot)
        diagnosticHandler.postDelayed(diagnosticSnapshot, 2_000)
        diagnosticHandler.postDelayed(diagnosticSnapshot, 8_000)
    }

    // Wires MediaPlayer callbacks once per instance, routes VLC audio to AudioTrack in stereo, and
    // registers the VLC listener for generation 0.
    init {
        nativePlayer?.let { native ->
            native.setOnPreparedListener {
                // Marks the engine ready, then applies the state held meanwhile: the start
                // position (not for live), the volume and a requested start.
                diagnostics.add("native_prepared")
                ready = true
                phase = Player.STATE_READY
                // MediaPlayer.seekTo takes an Int of milliseconds, hence the clamp.
                if (pendingPosition > 0 && !live) native.seekTo(pendingPosition.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                native.setVolume(level, level)
                if (requestedPlay) startNative(native)
                scheduleDiagnosticSnapshot()
                invalidateState()
            }
            native.setOnCompletionListener {
                phase = Player.STATE_ENDED
                invalidateState()
            }
            native.setOnVideoSizeChangedListener { _, width, height ->
                diagnostics.add("video_size", width, height)
                videoSize = VideoSize(width, height)
                invalidateState()
            }
            // An unsupported-media extra code maps to a format error, and anything else to an I/O
            // error. Returning true marks the error handled, so MediaPlayer does not go on to call
            // the completion listener.
            native.setOnErrorListener { _, what, extra ->
                diagnostics.add("native_error", what, extra)
                fail(if (extra == NativePlayer.MEDIA_ERROR_UNSUPPORTED) PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED else PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                true
            }
            native.setOnInfoListener { _, what, _ ->
                diagnostics.add("native_info", what)
                // Buffering start and end only move the phase once prepared, so a pre-ready
                // buffering event cannot mark the player READY.
                when (what) {
                    NativePlayer.MEDIA_INFO_VIDEO_RENDERING_START -> firstFrame = true
                    NativePlayer.MEDIA_INFO_BUFFERING_START -> if (ready) phase = Player.STATE_BUFFERING
                    NativePlayer.MEDIA_INFO_BUFFERING_END -> if (ready) phase = Player.STATE_READY
                }
                invalidateState()
                false
            }
            native.setOnTimedTextListener { _, text ->
                cues = CueGroup(text?.text?.let { listOf(Cue.Builder().setText(it).build()) }.orEmpty(), 0)
                invalidateState()
            }
        }
        vlc?.setAudioOutput("audiotrack")
        vlc?.setAudioOutputDevice("stereo")
        listenVlc()
    }

    // Replaces the VLC event listener with one bound to the current generation; prepareNow calls
    // it again after stopEngine has incremented the counter, so only the new media's events pass.
    private fun listenVlc() {
        val generation = playbackGeneration
        vlc?.setEventListener(VlcPlayer.EventListener { event ->
            // Events from an earlier playback are ignored.
            if (released || generation != playbackGeneration) return@EventListener
            when (event.type) {
                // Buffering at 100 percent means ready, so 42.5 gives BUFFERING.
                VlcPlayer.Event.Buffering -> phase = if (event.buffering >= 100f) Player.STATE_READY else Player.STATE_BUFFERING
                // Playing is VLC's readiness signal. prepareNow always calls play, so the held
                // volume and a non-live start position are applied here, pendingPosition is
                // cleared so it is applied once, and playback is paused again when play was not
                // requested.
                VlcPlayer.Event.Playing -> {
                    diagnostics.add("vlc_playing")
                    ready = true
                    phase = Player.STATE_READY
                    enableVlcVideo()
                    vlc.setVolume((level * 100).toInt())
                    if (pendingPosition > 0 && !live) {
                        vlc.setTime(pendingPosition)
                        pendingPosition = 0
                    }
                    if (!requestedPlay) vlc.pause()
                    scheduleDiagnosticSnapshot()
                }
                VlcPlayer.Event.Vout -> {
                    vlcVideoOutputs = event.voutCount
                    firstFrame = event.voutCount > 0
                    // Takes the size from the current video track when VLC reports one; otherwise
                    // the earlier size stays.
                    vlc.currentVideoTrack?.let { videoSize = VideoSize(it.width, it.height) }
                    diagnostics.add("vlc_video", videoSize.width, videoSize.height, event.voutCount)
                }
                // A newly added elementary stream may be video, so video is enabled again if it is
                // still off.
                VlcPlayer.Event.ESAdded -> enableVlcVideo()
                VlcPlayer.Event.EncounteredError -> {
                    diagnostics.add("vlc_error")
                    fail(PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                }
                VlcPlayer.Event.EndReached -> phase = Player.STATE_ENDED
            }
            // Every event that passes the filter invalidates state, including types not handled
            // above.
            invalidateState()
        })
    }

    // Starts MediaPlayer at the speed set meanwhile. A speed set on MediaPlayer also starts it, so it
    // goes with the start; the default speed is what a prepared MediaPlayer already has.
    private fun startNative(native: NativePlayer) {
        native.start()
        // PlaybackParams exist from API 23; older devices play at normal speed.
        if (speed != PlaybackParameters.DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            native.playbackParams = native.playbackParams.setSpeed(speed.speed).setPitch(speed.pitch)
        }
    }

    // Only marks the failure for getState; the engine itself is not stopped here, and
    // handleSetMediaItms, handleStop or a new prepare clears the error.
    private fun fail(code: Int) {
        ready = false
        phase = Player.STATE_IDLE
        failure = PlaybackException("No se pudo reproducir con este motor.", null, code)
        invalidateState()
    }

    // While ready, reads MediaPlayer first, then VLC; a throwing query falls back to
    // pendingPosition, and negative values become 0.
    private fun position(): Long = if (ready) {
        runCatching { nativePlayer?.currentPosition?.toLong() ?: vlc?.getTime() ?: pendingPosition }
            .getOrDefault(pendingPosition)
            .coerceAtLeast(0)
    } else {
        pendingPosition
    }

    // Unset for live streams and before readiness; a non-positive engine duration, such as 0, also
    // becomes C.TIME_UNSET.
    private fun length(): Long = if (ready && !live) {
        runCatching { nativePlayer?.duration?.toLong() ?: vlc?.getLength() ?: C.TIME_UNSET }
            .getOrDefault(C.TIME_UNSET)
            .takeIf { it > 0 }
            ?: C.TIME_UNSET
    } else {
        C.TIME_UNSET
    }

    // Lists the engine's tracks as Bindings for getState and track selection; empty before
    // readiness or if any engine query throws.
    private fun bindings(): List<Binding> {
        if (!ready) return emptyList()
        val nativeTracks = nativePlayer
            ?.let { runCatching { it.trackInfo }.getOrDefault(emptyArray<NativeTrackInfo>()) }
            .orEmpty()
        // Positions of the video tracks within the full track list, used to compare the selected
        // video track with each index.
        val nativeVideoTracks = nativeTracks.indices.filter {
            nativeTracks[it].trackType == NativeTrackInfo.MEDIA_TRACK_TYPE_VIDEO
        }
        return runCatching {
            if (nativePlayer != null) {
                // Only audio, video and text tracks are kept, but each keeps its original index,
                // which is the index selectTrack and deselectTrack expect.
                nativeTracks.mapIndexedNotNull { index, track ->
                    val type = when (track.trackType) {
                        NativeTrackInfo.MEDIA_TRACK_TYPE_AUDIO -> C.TRACK_TYPE_AUDIO
                        NativeTrackInfo.MEDIA_TRACK_TYPE_VIDEO -> C.TRACK_TYPE_VIDEO
                        NativeTrackInfo.MEDIA_TRACK_TYPE_SUBTITLE,
                        NativeTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
                        -> C.TRACK_TYPE_TEXT
                        else -> return@mapIndexedNotNull null
                    }
                    // Uses the language unless it is "und"; otherwise audio at index 2 is labelled
                    // "Audio 3", and other types get the other prefix with the same numbering.
                    val label = track.language.takeIf { it != "und" } ?: "${if (type == C.TRACK_TYPE_AUDIO) "Audio" else "Subtítulos"} ${index + 1}"
                    val format = Format.Builder()
                        .setId(index.toString())
                        .setLanguage(track.language)
                        .setLabel(label)
                        .setSampleMimeType(when (type) {
                            C.TRACK_TYPE_AUDIO -> "audio/unknown"
                            C.TRACK_TYPE_VIDEO -> "video/unknown"
                            else -> MimeTypes.APPLICATION_SUBRIP
                        })
                        .build()
                    // -1 when the selection cannot be read, so no track counts as selected.
                    val current = runCatching { nativePlayer!!.getSelectedTrack(track.trackType) }.getOrDefault(-1)
                    // Video compares through the video-track positions, while audio and text
                    // compare the raw index directly.
                    val selected = if (type == C.TRACK_TYPE_VIDEO) nativeVideoTracks.nativeVideoTrackIndex(current) == index else current == index
                    Binding(
                        group = TrackGroup("native-$index", format),
                        id = index,
                        type = type,
                        selected = selected,
                    )
                }
            } else {
                // VLC tracks with negative ids are skipped. Group ids are prefixed by type, so
                // equal ids of different track types cannot collide.
                buildList<Binding> {
                    vlc?.videoTracks.orEmpty().filter { it.id >= 0 }.forEach { track ->
                        val format = Format.Builder()
                            .setLabel(track.name)
                            .setSampleMimeType("video/unknown")
                            .build()
                        add(
                            Binding(
                                TrackGroup("vlc-video-${track.id}", format),
                                track.id,
                                C.TRACK_TYPE_VIDEO,
                                vlc?.videoTrack == track.id,
                            ),
                        )
                    }
                    vlc?.audioTracks.orEmpty().filter { it.id >= 0 }.forEach { track ->
                        val format = Format.Builder()
                            .setLabel(track.name)
                            .setSampleMimeType("audio/unknown")
                            .build()
                        add(
                            Binding(
                                TrackGroup("vlc-audio-${track.id}", format),
                                track.id,
                                C.TRACK_TYPE_AUDIO,
                                vlc?.audioTrack == track.id,
                            ),
                        )
                    }
                    vlc?.spuTracks.orEmpty().filter { it.id >= 0 }.forEach { track ->
                        val format = Format.Builder()
                            .setLabel(track.name)
                            .setSampleMimeType(MimeTypes.APPLICATION_SUBRIP)
                            .build()
                        add(
                            Binding(
                                TrackGroup("vlc-text-${track.id}", format),
                                track.id,
                                C.TRACK_TYPE_TEXT,
                                vlc?.spuTrack == track.id,
                            ),
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    // Builds Media3's snapshot from the fields on each call; seek commands are offered only for
    // non-live media.
    override fun getState(): State {
        val commands = Player.Commands.Builder().addAll(
            Player.COMMAND_PLAY_PAUSE,
            Player.COMMAND_PREPARE,
            Player.COMMAND_STOP,
            Player.COMMAND_RELEASE,
            Player.COMMAND_SET_MEDIA_ITEM,
            Player.COMMAND_CHANGE_MEDIA_ITEMS,
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
            Player.COMMAND_GET_TIMELINE,
            Player.COMMAND_GET_MEDIA_ITEMS_METADATA,
            Player.COMMAND_GET_TRACKS,
            Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS,
            Player.COMMAND_GET_TEXT,
            Player.COMMAND_SET_VIDEO_SURFACE,
            Player.COMMAND_GET_VOLUME,
            Player.COMMAND_SET_VOLUME,
            Player.COMMAND_SET_SPEED_AND_PITCH,
        ).apply {
            if (!live) {
                addAll(
                    Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
                    Player.COMMAND_SEEK_BACK,
                    Player.COMMAND_SEEK_FORWARD,
                )
            }
        }.build()
        // With a blank mediaId, the URI string serves as the playlist id.
        val media = item?.let { media ->
            MediaItemData.Builder(media.mediaId.ifBlank { media.localConfiguration?.uri.toString() })
                .setMediaItem(media)
                .setDurationUs(length().let { if (it == C.TIME_UNSET) it else it * 1_000 })
                .setIsSeekable(!live && ready)
                .setIsDynamic(live)
                .setLiveConfiguration(if (live) MediaItem.LiveConfiguration.Builder().build() else null)
                .setTracks(
                    Tracks(
                        bindings().map { binding ->
                            Tracks.Group(
                                binding.group,
                                false,
                                intArrayOf(C.FORMAT_HANDLED),
                                booleanArrayOf(binding.selected),
                            )
                        },
                    ),
                )
                .build()
        }
        return State.Builder()
            .setAvailableCommands(commands)
            .setPlaylist(listOfNotNull(media))
            .setPlaybackState(if (media == null) Player.STATE_IDLE else phase)
            .setPlayWhenReady(requestedPlay, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlayerError(failure)
            .setContentPositionMs { position() }
            .setContentBufferedPositionMs { position() }
            .setVolume(level)
            .setPlaybackParameters(speed)
            .setTrackSelectionParameters(selection)
            .setVideoSize(videoSize)
            .setNewlyRenderedFirstFrame(firstFrame)
            .setCurrentCues(cues)
            .build()
            .also { firstFrame = false }
    }

    // Keeps one item only: a negative start index counts as 0, and an index out of range leaves no
    // item. The engine stops and all playback state resets, but nothing is prepared here.
    override fun handleSetMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<*> {
        stopEngine()
        item = mediaItems.getOrNull(startIndex.coerceAtLeast(0))
        // TIME_UNSET and negative positions both start at 0.
        pendingPosition = startPositionMs.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0) ?: 0L
        phase = Player.STATE_IDLE
        failure = null
        ready = false
        videoSize = VideoSize.UNKNOWN
        firstFrame = false
        cues = CueGroup.EMPTY_TIME_ZERO
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        val stopping = vlcStopFuture
        // A pending VLC stop has to finish before the next playback starts.
        if (stopping != null && !stopping.isDone) {
            // The generation is captured so that a stop or a new item while waiting skips this
            // deferred prepare; the returned future completes either way.
            val generation = playbackGeneration
            val result = SettableFuture.create<Void?>()
            phase = Player.STATE_BUFFERING
            stopping.addListener({
                // The listener runs on whatever thread completes the stop future, often the engine
                // thread, so the work is posted back to the main looper.
                mainHandler.post {
                    if (!released && generation == playbackGeneration) {
                        if (vlcStopFailed) fail(PlaybackException.ERROR_CODE_IO_UNSPECIFIED) else prepareNow()
                    }
                    result.set(null)
                }
            }, MoreExecutors.directExecutor())
            return result
        }
        // vlcStopFailed is never reset, so after one failed stop every later prepare fails.
        if (vlcStopFailed) {
            fail(PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            return Futures.immediateVoidFuture()
        }
        return prepareNow()
    }

    // Starts loading the current item on the engine; with no item, no URI or after release, it
    // returns without changing anything.
    private fun prepareNow(): ListenableFuture<*> {
        if (released) return Futures.immediateVoidFuture()
        diagnostics.add("prepare")
        if (vlc != null) vlcVideoOutputs = 0
        val media = item?.localConfiguration ?: return Futures.immediateVoidFuture()
        val uri = media.uri ?: return Futures.immediateVoidFuture()
        failure = null
        phase = Player.STATE_BUFFERING
        try {
            nativePlayer?.apply {
                // Returns MediaPlayer to its idle state, which setDataSource requires, then hands
                // the current surface to the reset player.
                reset()
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                setDataSource(context, uri, mapOf("User-Agent" to "Uni"))
                this@AlternatePlayer.setSurface(currentSurface)
                prepareAsync()
            } ?: run {
                // Registers a listener for the current generation before play, so this media's
                // Playing event is not filtered out.
                listenVlc()
                VlcMedia(checkNotNull(library), uri).apply {
                    setHWDecoderEnabled(!softwareVlcVideo, false)
                    if (softwareVlcVideo) {
                        addOption(":codec=avcodec")
                        addOption(":avcodec-hw=none")
                    }
                    // A .ts path or MPEG-TS MIME type forces the avformat demuxer.
                    if (uri.path.orEmpty().endsWith(".ts", ignoreCase = true) || item?.localConfiguration?.mimeType == MimeTypes.VIDEO_MP2T) {
                        addOption(":demux=avformat")
                    }
                    // Network cache in milliseconds: 5_000 for live streams and 12_000 otherwise.
                    addOption(":network-caching=${if (live) 5_000 else 12_000}")
                    addOption(":http-user-agent=Uni")
                    vlc?.setMedia(this)
                    // The local media handle is released once it has been given to the player.
                    release()
                }
                // Set before play so a later stopEngine or release queues a VLC stop.
                vlcStarted = true
                vlc?.play()
            }
        } catch (error: Exception) {
            fail(PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
        return Futures.immediateVoidFuture()
    }

    // Always stores the request; the engine is told only once ready, otherwise the prepared or
    // Playing handler applies it.
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        requestedPlay = playWhenReady
        if (ready) {
            if (playWhenReady) {
                nativePlayer?.let(::startNative)
                vlc?.play()
            } else {
                nativePlayer?.pause()
                vlc?.pause()
            }
        }
        return Futures.immediateVoidFuture()
    }

    // Stores the target, with unset or negative becoming 0, and seeks now only when ready; before
    // that, readiness applies it.
    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        pendingPosition = positionMs.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0) ?: 0L
        if (ready) {
            nativePlayer?.seekTo(pendingPosition.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            vlc?.setTime(pendingPosition)
            // MediaPlayer plays again from a seek after its end (VLC reports that with Playing).
            if (nativePlayer != null && phase == Player.STATE_ENDED) phase = Player.STATE_READY
        }
        return Futures.immediateVoidFuture()
    }

    // Keeps the item, so a later prepare can start it again.
    override fun handleStop(): ListenableFuture<*> {
        stopEngine()
        failure = null
        return Futures.immediateVoidFuture()
    }

    // Only index 0 exists, so any non-empty range starting at 0 removes the item; other ranges are
    // ignored.
    override fun handleRemoveMediaItems(fromIndex: Int, toIndex: Int): ListenableFuture<*> {
        if (fromIndex == 0 && toIndex > 0) {
            stopEngine()
            item = null
            failure = null
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleSetVolume(volume: Float): ListenableFuture<*> {
        // Stored so that readiness handlers can apply it again.
        level = volume
        nativePlayer?.setVolume(volume, volume)
        vlc?.setVolume((volume * 100).toInt())
        return Futures.immediateVoidFuture()
    }

    override fun handleSetPlaybackParameters(playbackParameters: PlaybackParameters): ListenableFuture<*> {
        speed = playbackParameters
        // MediaPlayer changes speed only when ready (API 23 and up), since setting it also starts
        // playback; startNative applies a stored speed later. VLC takes the rate at once.
        if (ready && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nativePlayer?.let { it.playbackParams = it.playbackParams.setSpeed(speed.speed).setPitch(speed.pitch) }
        }
        vlc?.setRate(speed.speed)
        return Futures.immediateVoidFuture()
    }

    // For each track, the first matching rule wins: disabled text deselects a selected MediaPlayer
    // text track and turns VLC subtitles off with -1, and an override on a group selects that
    // track. MediaPlayer video is never selected this way.
    override fun handleSetTrackSelectionParameters(parameters: TrackSelectionParameters): ListenableFuture<*> {
        selection = parameters
        bindings().forEach { binding ->
            when {
                parameters.disabledTrackTypes.contains(binding.type) && binding.type == C.TRACK_TYPE_TEXT -> {
                    if (binding.selected) nativePlayer?.deselectTrack(binding.id)
                    vlc?.setSpuTrack(-1)
                }
                parameters.overrides.containsKey(binding.group) -> {
                    if (binding.type != C.TRACK_TYPE_VIDEO) nativePlayer?.selectTrack(binding.id)
                    when (binding.type) {
                        C.TRACK_TYPE_AUDIO -> vlc?.setAudioTrack(binding.id)
                        C.TRACK_TYPE_VIDEO -> vlc?.setVideoTrack(binding.id)
                        C.TRACK_TYPE_TEXT -> vlc?.setSpuTrack(binding.id)
                    }
                }
            }
        }
        return Futures.immediateVoidFuture()
    }

    // Turns VLC video on only when an output is set, its views are attached and no video track is
    // selected, meaning a negative id.
    private fun enableVlcVideo() {
        vlc?.takeIf { output != null && it.vlcVout.areViewsAttached() && it.videoTrack < 0 }?.setVideoTrackEnabled(true)
    }

    // Hands one surface to both engines; for VLC, views are detached first and attached again only
    // for a valid surface, so null or an invalid surface leaves VLC with no output.
    private fun setSurface(surface: Surface?) {
        diagnostics.add("surface", if (surface?.isValid == true) 1 else 0)
        currentSurface = surface
        nativePlayer?.setSurface(surface)
        vlc?.vlcVout?.run {
            if (areViewsAttached()) detachViews()
            if (surface?.isValid == true) {
                setVideoSurface(surface, holder)
                attachViews(vlcLayoutListener)
            }
        }
    }

    // Undoes every output binding. The engine drops the surface through setSurface(null) before
    // the owned surface is released, and the texture listener is cleared only if it is still this
    // class's own.
    private fun detachSurface() {
        vlcView?.removeOnLayoutChangeListener(vlcViewLayout)
        vlcView = null
        vlcBufferSize = null
        holder?.removeCallback(surfaceCallback)
        holder = null
        if (texture?.surfaceTextureListener === textureCallback) texture?.surfaceTextureListener = null
        texture = null
        setSurface(null)
        ownedSurface?.release()
        ownedSurface = null
        output = null
    }

    // Follows a SurfaceHolder's lifecycle into setSurface; a size change also updates VLC's window
    // size.
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) { if (!released) setSurface(holder.surface) }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            if (!released) {
                vlc?.vlcVout?.setWindowSize(width, height)
                setSurface(holder.surface)
            }
        }
        override fun surfaceDestroyed(holder: SurfaceHolder) { if (!released) setSurface(null) }
    }

    // Wraps each available SurfaceTexture in a new owned Surface, releasing the previous one.
    // Returning true on destruction lets the TextureView release its SurfaceTexture.
    private val textureCallback = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            ownedSurface?.release()
            ownedSurface = Surface(surface)
            if (!released) setSurface(ownedSurface)
        }
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            if (!released) setSurface(null)
            ownedSurface?.release()
            ownedSurface = null
            return true
        }
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    }

    // Ignored after release or when the same object is set again. Diagnostics code the type: 1
    // SurfaceView, 2 TextureView, 3 SurfaceHolder, 0 other.
    override fun handleSetVideoOutput(videoOutput: Any): ListenableFuture<*> {
        if (released) return Futures.immediateVoidFuture()
        if (output === videoOutput) return Futures.immediateVoidFuture()
        diagnostics.add("output", when {
            videoOutput is SurfaceView -> 1
            videoOutput is TextureView -> 2
            videoOutput is SurfaceHolder -> 3
            else -> 0
        })
        detachSurface()
        output = videoOutput
        // For VLC, a SurfaceView or TextureView is bound directly to the vout, and its layout
        // drives the window size. The early return skips the holder and texture callbacks below; a
        // Surface or SurfaceHolder still goes through setSurface.
        vlc?.takeIf { videoOutput is SurfaceView || videoOutput is TextureView }?.let {
            it.vlcVout.run {
                if (videoOutput is SurfaceView) setVideoView(videoOutput) else setVideoView(videoOutput as TextureView)
                attachViews(vlcLayoutListener)
            }
            vlcView = videoOutput as View
            vlcBufferSize = null
            videoOutput.addOnLayoutChangeListener(vlcViewLayout)
            if (videoOutput.width > 0 && videoOutput.height > 0) it.vlcVout.setWindowSize(videoOutput.width, videoOutput.height)
            enableVlcVideo()
            return Futures.immediateVoidFuture()
        }
        when (videoOutput) {
            is Surface -> setSurface(videoOutput)
            is SurfaceView -> {
                holder = videoOutput.holder.also { it.addCallback(surfaceCallback) }
                if (videoOutput.holder.surface.isValid) setSurface(videoOutput.holder.surface)
            }
            is SurfaceHolder -> {
                holder = videoOutput
                videoOutput.addCallback(surfaceCallback)
                if (videoOutput.surface.isValid) setSurface(videoOutput.surface)
            }
            is TextureView -> {
                texture = videoOutput
                videoOutput.surfaceTextureListener = textureCallback
                // A TextureView whose texture already exists will not report it as available
                // again, so the callback is called directly.
                videoOutput.surfaceTexture?.let { textureCallback.onSurfaceTextureAvailable(it, videoOutput.width, videoOutput.height) }
            }
        }
        return Futures.immediateVoidFuture()
    }

    // Clears only when asked to clear all outputs (null) or the current one; any other object is
    // ignored.
    override fun handleClearVideoOutput(videoOutput: Any?): ListenableFuture<*> {
        if (released) return Futures.immediateVoidFuture()
        if (videoOutput == null || videoOutput === output) detachSurface()
        return Futures.immediateVoidFuture()
    }

    // Safe to call repeatedly, but only the first call acts. It drops MediaPlayer callbacks and
    // queues a VLC stop. Once the stop finishes, close detaches outputs and releases the engines
    // and library on the engine thread. The returned future completes after that release, or with
    // its exception.
    override fun handleRelease(): ListenableFuture<*> {
        if (released) return Futures.immediateVoidFuture()
        released = true
        diagnosticHandler.removeCallbacks(diagnosticSnapshot)
        diagnostics.add("release")
        nativePlayer?.run {
            setOnPreparedListener(null)
            setOnCompletionListener(null)
            setOnVideoSizeChangedListener(null)
            setOnErrorListener(null)
            setOnInfoListener(null)
            setOnTimedTextListener(null)
        }
        val stopping = requestVlcStop()
        val result = SettableFuture.create<Void?>()
        fun close() {
            detachSurface()
            ready = false
            phase = Player.STATE_IDLE
            engineShutdown.execute {
                try {
                    nativePlayer?.release()
                    vlc?.release()
                    library?.release()
                    diagnostics.add("release_done")
                    result.set(null)
                } catch (error: Exception) {
                    result.setException(error)
                } finally {
                    // Shutting the executor down after release leaves no worker thread behind; no
                    // later task is expected.
                    engineShutdown.shutdown()
                }
            }
        }
        // Waits for an unfinished VLC stop, so the player is not released while stopping.
        if (stopping != null && !stopping.isDone) {
            stopping.addListener({ mainHandler.post { close() } }, MoreExecutors.directExecutor())
        } else {
            close()
        }
        return result
    }

    // The latest VLC stop; handlePrepare and handleRelease wait on it while it is unfinished.
    private var vlcStopFuture: SettableFuture<Void?>? = null
    // Written on the engine thread and read on the main thread, hence volatile.
    @Volatile private var vlcStopFailed = false

    // Removes the VLC listener first, so events raised while stopping are lost. Returns the stop
    // still in flight instead of queuing a second one, or null when VLC never started since the
    // last stop.
    private fun requestVlcStop(): SettableFuture<Void?>? {
        vlc?.let {
            it.setEventListener(null)
        }
        vlcStopFuture?.takeIf { !it.isDone }?.let { return it }
        if (!vlcStarted || vlc == null) return null
        vlcStarted = false
        return SettableFuture.create<Void?>().also { future ->
            vlcStopFuture = future
            diagnostics.add("vlc_stop_queued")
            engineShutdown.execute {
                try {
                    vlcStop(checkNotNull(vlc))
                    diagnostics.add("vlc_stop_done")
                    future.set(null)
                } catch (error: Exception) {
                    vlcStopFailed = true
                    diagnostics.add("vlc_stop_error")
                    future.setException(error)
                }
            }
        }
    }

    // Incrementing the generation makes earlier VLC listeners and waiting prepares do nothing.
    // MediaPlayer is reset only if it left idle; the VLC stop runs asynchronously, so
    // handlePrepare must wait for it.
    private fun stopEngine() {
        playbackGeneration++
        diagnosticHandler.removeCallbacks(diagnosticSnapshot)
        diagnostics.add("stop")
        if (nativePlayer != null && (phase != Player.STATE_IDLE || ready)) {
            nativePlayer.reset()
        }
        requestVlcStop()
        ready = false
        phase = Player.STATE_IDLE
    }

    // id is the MediaPlayer track index or the VLC track id, and group is the key used for
    // track-selection overrides.
    private data class Binding(val group: TrackGroup, val id: Int, val type: Int, val selected: Boolean)
}
