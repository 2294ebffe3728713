/*
 * Checks a movie download end to end on the TV MainActivity: sign in, browse to a movie, confirm
 * the download in its dialog, then play the saved copy. The download runs in a service, so each
 * wait calls StandInServices.run on every poll to let started services run as time passes.
 * Playback is judged by the window's FLAG_KEEP_SCREEN_ON flag, not by any on-screen text.
 */
package com.obteto.androidtv

import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obteto.host.StandInServices
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DownloadsAppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // Android runs the download's service (started, stopped) as time passes.
    private fun waitFor(text: String) = compose.waitUntil(30_000) { StandInServices.run(); compose.shows(text, substring = true) }

    /**
     * Waits for the text, then scrolls its first match into view before clicking, since the button
     * may lie outside the visible area.
     */
    private fun click(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    @Test
    fun aMovieDownloadsToTheEndAndThenPlaysFromTheDevice() {
        compose.signIn()
        compose.onAllNodesWithText("Películas").onFirst().performClick()
        compose.onAllNodesWithText("Ver películas").onFirst().performClick()
        waitFor("ACCIÓN")
        compose.onAllNodesWithText("ACCIÓN").onFirst().performClick()
        waitFor("Código rojo")
        compose.onAllNodesWithText("Código rojo").onFirst().performClick()
        // The first Descargar opens a dialog that shows the device's free space. The dialog's own
        // Descargar button is the last node with that text.
        click("Descargar")
        waitFor("Espacio del dispositivo")
        compose.onAllNodesWithText("Descargar").onLast().performClick()
        waitFor("Descarga en curso")
        // It plays from the device: the player keeps the screen on while it plays.
        click("Ver descarga")
        // Each poll idles the main looper for 100 ms so the player, which runs on it, moves on,
        // then tests the keep-screen-on bit of the window flags.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        }
    }
}
