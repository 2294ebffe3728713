/*
 * Compose UI test of the speed test, reached from settings on the TV layout: one full measured
 * run, then a cancel caused by a double press.
 */
package com.obteto.androidtv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SpeedTestFlowTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun speedTestFromSettingsMeasuresAndCancels() {
        compose.signIn()
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Test de velocidad").performScrollTo().performClick()
        compose.onNodeWithText("Iniciar prueba").performClick()
        // Allows up to 60 s for the whole measurement.
        compose.waitFor("Prueba terminada.", seconds = 60)
        compose.onNodeWithText("Latencia HTTP:", substring = true).assertExists()
        // The "— Mbps" placeholder must be gone. The transferred total is shown with a comma
        // decimal, as in 35,0 MB.
        assertFalse(compose.shows("— Mbps"))
        compose.onNodeWithText("Datos transferidos: 35,0 MB").assertExists()

        // OK twice at once: the second cancels the run the first started (a run on this machine ends
        // before a later click could reach it).
        val press = compose.onNodeWithText("Repetir prueba").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // Both presses run in one UI-thread task, so nothing else on that thread runs between
        // them.
        compose.runOnUiThread { press(); press() }
        compose.waitFor("Prueba cancelada.")
        compose.onNodeWithText("Iniciar prueba").assertExists()
    }
}
