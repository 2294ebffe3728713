package com.obteto.androidtv

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.obteto.host.AndroidKeyStoreStandIn
import com.obteto.host.PortalStandIn
import com.obteto.host.StandInDecoders
import org.junit.rules.ExternalResource

/** The device and server stand-ins, ready before the activity starts and the portal stopped after the test (use with an order before the compose rule). */
class StandIns : ExternalResource() {
    lateinit var portal: PortalStandIn

    override fun before() {
        AndroidKeyStoreStandIn.install()
        StandInDecoders.install()
        portal = PortalStandIn.start()
        // The installed version: no update screen after sign-in unless a test publishes a newer one.
        portal.setUpdate(APP_VERSION, 100)
        // Playbacks of earlier tests hold no connections of the accounts.
        portal.endTickets()
    }

    // Each test meets a fresh portal: no tokens, tickets or profiles left by an earlier one.
    override fun after() = portal.stop()
}

/** The player of the first PlayerView under [view], if any. */
internal fun playerIn(view: View): Player? = (view as? PlayerView)?.player
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { playerIn(group.getChildAt(it)) } }

/** True once some node shows this text. */
internal fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.waitFor(text: String, substring: Boolean = false, seconds: Long = 20) =
    waitUntil(seconds * 1_000) { shows(text, substring) }

/** Waits for the text, then clicks the first node that shows it. */
internal fun ComposeTestRule.click(text: String) {
    waitFor(text)
    onAllNodesWithText(text).onFirst().performClick()
}

/** Signs in through the login form (on a TV through "Teclado del dispositivo") and waits until it closes. */
internal fun ComposeTestRule.signIn(tv: Boolean = false, user: String = "demo", password: String = "demo1234", wait: Boolean = true) {
    listOf("Usuario" to user, "Contraseña" to password).forEachIndexed { index, (hint, value) ->
        if (tv) {
            onAllNodesWithText(hint).onFirst().performClick()
            onAllNodesWithText("Teclado del dispositivo").onFirst().performClick()
        }
        onAllNodes(hasSetTextAction())[if (tv) 0 else index].performTextReplacement(value)
    }
    onAllNodesWithText("Entrar").onFirst().performClick()
    if (wait) waitUntil(20_000) { !shows("Inicia sesión con tu cuenta") }
}
