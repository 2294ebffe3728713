package com.obteto.androidtv

import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.requestFocus
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowUiAutomation

@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) {
        compose.waitFor(text)
        compose.onAllNodesWithText(text).onLast().performClick()
    }

    // Ajustes scrolls to the row first.
    private fun settingsClick(text: String) {
        compose.waitFor(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    // OK on a channel row (the screen is too narrow for a touch on its name).
    private fun ok(channel: String) {
        compose.waitFor(channel)
        compose.onAllNodesWithText(channel).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun pin(pin: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(pin)
        click("Aceptar")
    }

    // Down on the remote: a key from a D-pad device into the focused window, which Compose takes as a move of focus.
    private fun remoteDown() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val remote = InputDevice.Builder().setId(1).setName("Remote").setSources(InputDevice.SOURCE_DPAD).build()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD)
            Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
            ShadowUiAutomation.injectInputEvent(event)
        }
    }

    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun blockedMoviesAndOneChannelAskForThePin() {
        compose.signIn()
        // Parental control switched on with a new PIN.
        click("Ajustes")
        settingsClick("Control parental")
        pin("1234")
        // Whole TV and series sections give way to one channel found by the dialog's search; movies stay whole.
        settingsClick("Elegir qué pide el PIN")
        pin("1234")
        click("TV en directo · Toda la sección")
        click("Bloquear toda la sección")
        // A search that finds nothing: Down from the search goes on to the buttons below.
        click("Buscar por nombre")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("zzz")
        click("Buscar")
        compose.waitFor("No hay resultados.")
        compose.onNodeWithText("Buscar: zzz").requestFocus()
        remoteDown()
        compose.onNodeWithText("Bloquear toda la sección").assertIsFocused()
        click("Buscar: zzz")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("cuat")
        click("Buscar")
        compose.waitFor("Cuatro")
        compose.waitUntil(5_000) { !compose.shows("La 1 HD") }
        click("Cuatro")
        click("← Secciones · TV en directo")
        click("Series · Toda la sección")
        click("Bloquear toda la sección")
        click("← Secciones · Series")
        compose.waitFor("TV en directo · 1 seleccionado")
        click("Guardar")
        compose.waitUntil(5_000) { !compose.shows("Guardar") }

        // Movies ask for the PIN: a wrong one is refused, the right one opens the movie.
        // As with the remote: focus on a section's button shows the section.
        compose.onAllNodesWithText("Películas").onLast().requestFocus()
        click("Ver películas")
        click("El faro del norte")
        compose.waitFor("Introduce el PIN para abrir El faro del norte")
        pin("0000")
        compose.waitFor("PIN incorrecto.")
        pin("1234")
        compose.waitFor("Reproducir")
        back()
        compose.waitFor("RECIÉN AÑADIDAS")
        back()
        compose.onAllNodesWithText("TV").onLast().requestFocus()
        click("Ver canales")
        // A channel left unchecked plays without the PIN; the checked one asks, and five wrong PINs block entry.
        ok("La 1 HD")
        compose.waitUntil(10_000) { !compose.shows("OK: ver a pantalla completa", substring = true) }
        assertFalse(compose.shows("Introduce el PIN", substring = true))
        back()
        ok("Cuatro")
        compose.waitFor("Introduce el PIN para abrir Cuatro")
        repeat(5) { pin("9999") }
        compose.waitFor("Demasiados intentos. Espera", substring = true)
    }

    @Test
    fun blockedTvShowsNoPreviewAndTheGuideAsksForThePin() {
        compose.signIn()
        // Parental control on: every section whole, as by default.
        click("Ajustes")
        settingsClick("Control parental")
        pin("1234")
        compose.onAllNodesWithText("TV").onLast().requestFocus()
        click("Ver canales")
        compose.waitFor("OK: ver a pantalla completa", substring = true)
        // Three seconds: the focused channel's preview asks for no stream.
        repeat(12) { Thread.sleep(250); compose.waitForIdle() }
        assertEquals(0, standIns.portal.activeTickets("demo"))

        // The guide asks for the PIN: Cancelar stays on the list, the right PIN opens it.
        click("Guía de TV")
        compose.waitFor("Introduce el PIN para abrir la guía de TV")
        click("Cancelar")
        compose.waitUntil(5_000) { !compose.shows("Introduce el PIN", substring = true) }
        assertTrue(compose.shows("OK: ver a pantalla completa", substring = true))
        click("Guía de TV")
        pin("1234")
        compose.waitFor("Grabaciones")
        // Back on the list the unlocked section's preview plays: the app has its stream.
        back()
        compose.waitUntil(15_000) { playerIn(compose.activity.window.decorView)?.currentMediaItem != null }
        assertEquals(1, standIns.portal.activeTickets("demo"))
    }
}
