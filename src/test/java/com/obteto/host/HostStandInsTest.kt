package com.obteto.host

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.obteto.androidtv.DirectPlayback
import com.obteto.androidtv.SavedCredentials
import com.obteto.androidtv.SessionTokenStore
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device stand-ins that the app's code needs: the Android Keystore and the decoders. */
@RunWith(RobolectricTestRunner::class)
class HostStandInsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun install() {
        AndroidKeyStoreStandIn.install()
        StandInDecoders.install()
    }

    @Test
    fun keystoreKeysSessionAndPlayback() {
        SessionTokenStore.save(context, "token-1")
        assertEquals("token-1", SessionTokenStore.read(context))
        SessionTokenStore.saveCredentials(context, "Ana", "secret")
        assertEquals(SavedCredentials("Ana", "secret"), SessionTokenStore.readCredentials(context, "ana"))
        DirectPlayback.recipient()
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val certificate = store.getCertificate("obteto_playback_rsa_v1") as X509Certificate
        certificate.verify(certificate.publicKey)
    }

    @Test
    fun exoPlayerPlaysAnMp4() {
        val mp4 = File.createTempFile("pattern", ".mp4").apply { deleteOnExit() }
        val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
            "-f", "lavfi", "-i", "sine", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", mp4.path)
        assertEquals(0, ffmpeg.inheritIO().start().waitFor())
        val player = ExoPlayer.Builder(context).build()
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(mp4)))
        player.prepare()
        player.play()
        repeat(2000) {
            // Playing with a video and an audio renderer (without decoders the tracks go unplayed).
            if (player.isPlaying && player.currentPosition > 500 && player.videoFormat != null && player.audioFormat != null) {
                return player.release()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
        assertTrue("not playing: ${player.playbackState} ${player.playerError}", false)
    }
}
