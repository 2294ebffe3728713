/*
 * Compose UI test of search on the TV layout. It signs in, opens search and types queries into the
 * first text field, checking the matches and the empty-result message. It then opens one result
 * and goes back.
 */
package com.obteto.androidtv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SearchAppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)

    @Test
    fun aWordFindsChannelsMoviesAndSeriesAndOpensOne() {
        compose.signIn()
        compose.onAllNodesWithText("Buscar").onFirst().performClick()
        // The first click adds a second "Buscar" node, and the last of those nodes is then
        // clicked.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Buscar").fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText("Buscar").onLast().performClick()
        type("orte")
        listOf("Deportes 1", "El faro del norte", "Hospital Central Norte").forEach { compose.waitFor(it) }
        type("zzz")
        compose.waitFor("No hay resultados para «zzz».")
        type("norte")
        compose.waitFor("El faro del norte")
        compose.onAllNodesWithText("El faro del norte").onFirst().performClick()
        compose.waitFor("Reproducir")
        // Back from the detail screen must return to the results, which still list the earlier
        // query's matches.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor("Hospital Central Norte")
    }
}
