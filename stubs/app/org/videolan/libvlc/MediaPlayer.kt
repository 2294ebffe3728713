// Stand-in for libVLC's MediaPlayer (its native engine can't load on the JVM): the members
// AlternatePlayer calls. It decodes nothing; play() reports the engine's events on the main looper
// (ESAdded, Buffering 100 %, Playing, then Vout with one output when views are attached), and the
// time runs with the clock while playing. Length and tracks stay unknown (0, null, -1).
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import org.videolan.libvlc.interfaces.IVLCVout

class MediaPlayer(val library: LibVLC) {
    private val main = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var media: Media? = null
    private var playing = false
    private var startedAt = 0L
    private var timeMs = 0L
    private var volume = 100
    private var rate = 1f
    var audioOutput: String? = null
        private set
    var audioOutputDevice: String? = null
        private set
    var videoTrackEnabled = false
        private set

    val videoTrack = -1
    val audioTrack = -1
    val spuTrack = -1
    val videoTracks: Array<TrackDescription>? = null
    val audioTracks: Array<TrackDescription>? = null
    val spuTracks: Array<TrackDescription>? = null
    val currentVideoTrack: Media.VideoTrack? = null

    val vlcVout: IVLCVout = object : IVLCVout {
        var view: View? = null
        var surface: Surface? = null
        var attached = false
        var width = 0
        var height = 0
        override fun setVideoView(view: SurfaceView) { this.view = view }
        override fun setVideoView(view: TextureView) { this.view = view }
        override fun setVideoSurface(surface: Surface, holder: SurfaceHolder?) { this.surface = surface }
        override fun attachViews(listener: IVLCVout.OnNewVideoLayoutListener?) { attached = view != null || surface != null }
        override fun detachViews() { attached = false; view = null; surface = null }
        override fun areViewsAttached() = attached
        override fun setWindowSize(width: Int, height: Int) { this.width = width; this.height = height }
    }

    fun setEventListener(listener: EventListener?) { this.listener = listener }
    fun setAudioOutput(name: String): Boolean { audioOutput = name; return true }
    fun setAudioOutputDevice(id: String): Boolean { audioOutputDevice = id; return true }
    fun setMedia(media: Media) { stop(); this.media = media }
    fun setVolume(volume: Int): Int { this.volume = volume.coerceIn(0, 200); return 0 }
    fun setRate(rate: Float) { this.rate = rate }
    fun setVideoTrackEnabled(enabled: Boolean) { videoTrackEnabled = enabled }
    /**
     * The three track setters always return false and select nothing here, whereas libVLC's return
     * true when the given track is applied.
     */
    fun setVideoTrack(id: Int) = false
    fun setAudioTrack(id: Int) = false
    fun setSpuTrack(id: Int) = false
    fun getLength() = 0L

    @Synchronized fun getTime(): Long =
        timeMs + if (playing) ((SystemClock.uptimeMillis() - startedAt) * rate).toLong() else 0L

    @Synchronized fun setTime(time: Long) {
        timeMs = time
        startedAt = SystemClock.uptimeMillis()
    }

    @Synchronized fun play() {
        if (media == null || playing) return
        playing = true
        startedAt = SystemClock.uptimeMillis()
        post(Event(Event.ESAdded))
        post(Event(Event.Buffering, buffering = 100f))
        post(Event(Event.Playing))
        post(Event(Event.Vout, voutCount = if (vlcVout.areViewsAttached()) 1 else 0))
    }

    /**
     * pause() and stop() post no event here, while libVLC reports Paused and Stopped to the event
     * listener.
     */
    @Synchronized fun pause() {
        timeMs = getTime()
        playing = false
    }

    @Synchronized fun stop() {
        playing = false
        timeMs = 0
    }

    fun release() {
        stop()
        listener = null
        media = null
    }

    private fun post(event: Event) {
        main.post { listener?.onEvent(event) }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    class Event(val type: Int, val buffering: Float = 0f, val voutCount: Int = 0) {
        companion object {
            const val Playing = 0x104
            const val Buffering = 0x103
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val Vout = 0x112
            const val ESAdded = 0x114
        }
    }

    class TrackDescription(val id: Int, val name: String)
}
