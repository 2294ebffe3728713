/*
 * Plays a movie and live channels on the TV MainActivity and checks the tickets, keepalives and
 * reconnection that standIns.portal records. The player is found in the window's view tree, and
 * tickets are read back as JSON objects. Playback runs on the main looper, so the waits advance
 * real time, the looper and the Compose clock together. The channel test signs in as "solo" with
 * one connection, so the next channel can play only after the previous one stops.
 */
package com.obteto.androidtv

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PlaybackAppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is null until a player exists in the window's views.
     */
    private fun player(): Player? = playerIn(compose.activity.window.decorView)

    /**
     * Parses the portal's ticket list into one JSONObject per ticket.
     */
    private fun tickets() = JSONArray(standIns.portal.ticketsJson()).let { list -> (0 until list.length()).map(list::getJSONObject) }

    // Waits in real time, the main thread's clock moving along (players, retries and keepalives run on it).
    private fun waitInRealTime(seconds: Int, condition: () -> Boolean) {
        // Four 250 ms steps per second, so 30 seconds allow 120 polls. Each step sleeps in real
        // time, idles the main looper and advances the Compose clock by the same amount. The final
        // assert fails the test if the condition never held.
        repeat(seconds * 4) {
            if (condition()) return
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            compose.mainClock.advanceTimeBy(250)
        }
        assertTrue(condition())
    }

    @Test
    fun aMovieReachesPlayingWithKeepalivesAndStopsOnBack() {
        val preferences = compose.activity.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
        // The entry is written before sign-in so the Recientes tab lists the movie.
        writeEntries(preferences, "account_demo_recent", listOf(Entry("2001", "El faro del norte", type = "movie")))
        compose.signIn()
        compose.onAllNodesWithText("Recientes").onFirst().performClick()
        compose.onAllNodesWithText("Películas").onLast().performClick()
        compose.onAllNodesWithText("El faro del norte").onFirst().performClick()
        compose.waitFor("Reproducir")
        compose.onAllNodesWithText("Reproducir").onFirst().performClick()
        waitInRealTime(30) { player()?.isPlaying == true }
        // single fails unless exactly one ticket exists for movie 2001.
        val ticket = tickets().single { it.getString("id") == "2001" }.getString("ticket")
        // The keepalive comes every 10 s.
        waitInRealTime(15) { standIns.portal.keepalives(ticket) > 0 }
        // Leaving the player stops playback, and the details screen then offers Reanudar.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor("Reanudar")
        // Within 5 s the ticket must no longer be active on the portal.
        waitInRealTime(5) { tickets().none { it.getString("ticket") == ticket && it.getBoolean("active") } }
    }

    @Test
    fun aChannelPlaysFullScreenAndChannelUpMovesToTheNextOne() {
        // One connection: the next channel's play waits for the stop of the channel left.
        compose.signIn(user = "solo", password = "solo1234")
        compose.onAllNodesWithText("Ver canales").onFirst().performClick()
        compose.waitFor("La 1 HD")
        compose.onAllNodesWithText("La 1 HD").onFirst().performClick()
        // The media ID must match too, since isPlaying alone would not show which channel is
        // playing.
        waitInRealTime(30) { player()?.isPlaying == true && player()?.currentMediaItem?.mediaId == "101" }
        // The key is sent to the activity on the UI thread, as a remote's channel-up key would
        // arrive.
        compose.runOnUiThread { compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)) }
        compose.waitFor("Cuatro")
        // With a single connection, channel 102 can play only after 101's stop has been sent.
        waitInRealTime(30) { player()?.isPlaying == true && player()?.currentMediaItem?.mediaId == "102" }
        // The channel stops sending: the reconnection shows with its attempts.
        standIns.portal.stopLive("102")
        // The reconnection can take a while to show, hence the 30-second wait.
        compose.waitFor("Reconectando…", seconds = 30)
        // The counter shows once the first attempt starts.
        compose.waitFor("Intento 1 de 7")
    }
}
