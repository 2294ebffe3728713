// Stand-in for the device's media decoders (a device part): ExoPlayer finds its MediaCodec decoders
// through Robolectric's MediaCodec shadows. install() registers one H.264 video and one AAC audio
// decoder. They decode nothing: video frames pass through, and each AAC frame (1024 samples) becomes
// 1024 samples of 16-bit silence, so the audio clock and the playback position advance.
// Android's MediaPlayer (the app's NATIVE engine) plays every source as a 20 s media that is
// ready 100 ms after prepare (Robolectric's MediaPlayer shadow needs that said of each source).
// Robolectric resets its codec lists after each test (each test has a new Application): call
// install() in each test before anything lists the codecs (MediaCodecList keeps its first list).
package com.obteto.host

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer

object StandInDecoders {
    private const val AVC = "standin.avc.decoder"
    private const val AAC = "standin.aac.decoder"

    private var installedFor: Any? = null

    @JvmStatic
    fun install() {
        if (installedFor === RuntimeEnvironment.getApplication()) return
        installedFor = RuntimeEnvironment.getApplication()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 100) }
        // ExoPlayer keeps the decoders it found in a static cache: an earlier test that played
        // without these would leave it empty.
        MediaCodecUtil.clearDecoderInfoCache()
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        val levels = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
            .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel42 } }
        add(AVC, CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(levels.toTypedArray())
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)))
        ShadowMediaCodec.addDecoder(AVC, ShadowMediaCodec.CodecConfig(2 shl 20, 2 shl 20) { input, output -> output.put(input) })

        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 8)
        add(AAC, CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setProfileLevels(arrayOf()))
        ShadowMediaCodec.addDecoder(AAC, ShadowMediaCodec.CodecConfig(64 shl 10, 64 shl 10, Silence()))
    }

    private fun add(name: String, capabilities: CodecCapabilitiesBuilder) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build())
    }

    private class Silence : ShadowMediaCodec.CodecConfig.Codec {
        private var channels = 2

        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (input.hasRemaining()) output.put(ByteArray(1024 * 2 * channels))
            input.position(input.limit())
        }
    }
}
