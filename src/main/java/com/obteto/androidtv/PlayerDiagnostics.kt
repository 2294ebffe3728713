/*
 * Turns selected ExoPlayer analytics callbacks into single info-level log lines under the
 * "ObtetoPlayer" log tag. attachExoDiagnostics builds one Recorder per call and registers an
 * anonymous AnalyticsListener that forwards each chosen audio or video event to it as an event
 * name plus integer values. The Recorder fixes its prefix at construction, so every line from one
 * attached player carries the same package, engine, live/vod and compat markers. Nothing is
 * buffered or counted; each callback writes its line immediately.
 */
package com.obteto.androidtv

import android.content.Context
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink

fun attachExoDiagnostics(
    context: Context,
    player: ExoPlayer,
    live: Boolean,
    stereo: Boolean
) {
    // The stereo flag is passed as the Recorder's compatibility argument, so stereo players get
    // the " compat" marker in their prefix.
    val recorder = PlayerDiagnostics.Recorder(context, PlaybackEngine.EXO, live, stereo)
    player.addAnalyticsListener(object : AnalyticsListener {
        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            recorder.codec(decoderName)
            // toInt keeps only the low 32 bits of the Long, so only durations within Int range are
            // logged unchanged.
            recorder.add("audio_decoder", initializationDurationMs.toInt())
        }

        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            // Either value can be Format.NO_VALUE (-1) when the stream does not declare it.
            recorder.add("audio_format", format.channelCount, format.sampleRate)
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            // The float frame rate is truncated, so 29.97 is logged as 29, and an unknown rate
            // (NO_VALUE) is logged as -1.
            recorder.add("video_format", format.width, format.height, format.frameRate.toInt())
        }

        override fun onAudioPositionAdvancing(
            eventTime: AnalyticsListener.EventTime,
            playoutStartSystemTimeMs: Long
        ) {
            // With no values, add trims the trailing space, so the line ends at the event name.
            recorder.add("audio_advancing")
        }

        override fun onAudioUnderrun(
            eventTime: AnalyticsListener.EventTime,
            bufferSize: Int,
            bufferSizeMs: Long,
            elapsedSinceLastFeedMs: Long
        ) {
            // Values are logged in a fixed order: buffer size in bytes, buffer duration in ms,
            // then ms since the last feed.
            recorder.add(
                "audio_underrun",
                bufferSize,
                bufferSizeMs.toInt(),
                elapsedSinceLastFeedMs.toInt()
            )
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long
        ) {
            recorder.add("video_dropped", droppedFrames, elapsedMs.toInt())
        }

        override fun onAudioTrackInitialized(
            eventTime: AnalyticsListener.EventTime,
            audioTrackConfig: AudioSink.AudioTrackConfig
        ) {
            recorder.add(
                "audio_output",
                audioTrackConfig.encoding,
                audioTrackConfig.sampleRate,
                audioTrackConfig.channelConfig,
                if (audioTrackConfig.offload) 1 else 0
            )
        }

        override fun onVideoFrameProcessingOffset(
            eventTime: AnalyticsListener.EventTime,
            totalProcessingOffsetUs: Long,
            frameCount: Int
        ) {
            recorder.add(
                "video_offset_us",
                if (frameCount > 0) (totalProcessingOffsetUs / frameCount).toInt() else 0,
                frameCount
            )
        }

        override fun onAudioSinkError(
            eventTime: AnalyticsListener.EventTime,
            audioSinkError: Exception
        ) {
            // Only the event marker is logged; the exception and its message are dropped.
            recorder.add("audio_sink_error")
        }
    })
}

/** Player events written to the log, one line each, tagged with engine, kind and compatibility. */
object PlayerDiagnostics {
    class Recorder(context: Context, engine: PlaybackEngine, live: Boolean, compatibility: Boolean) {
        /**
         * For engine EXO, live and compat, the prefix reads "<package> exo live compat"; without
         * compat it ends at "live" or "vod".
         */
        private val tag = "${context.packageName} ${engine.name.lowercase()} ${if (live) "live" else "vod"}" +
            if (compatibility) " compat" else ""

        fun add(name: String, vararg values: Int) {
            // Values are space-joined, so add("video_dropped", 3, 120) logs "<prefix>
            // video_dropped 3 120"; trimEnd removes the space left when no values are given.
            Log.i("ObtetoPlayer", "$tag $name ${values.joinToString(" ")}".trimEnd())
        }

        fun codec(name: String?) {
            // Null or blank decoder names produce no line at all.
            if (!name.isNullOrBlank()) Log.i("ObtetoPlayer", "$tag codec $name")
        }
    }
}
