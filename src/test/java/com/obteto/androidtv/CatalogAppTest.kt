package com.obteto.androidtv

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class CatalogAppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun moviesListCategoriesAndPostersPageOnAndReturnToTheOpenedPoster() {
        compose.signIn()
        compose.click("Películas")
        compose.click("Ver películas")
        compose.waitFor("RECIÉN AÑADIDAS")
        // A category shows from its first row, whatever title the one before showed first.
        compose.click("TODOS")
        compose.waitFor("Azul profundo")
        compose.click("ACCIÓN")
        compose.waitFor("Código rojo")
        // Scrolling to the end of the first page (20 of 22) loads the second.
        val grid = compose.onAllNodes(hasScrollToIndexAction())[1]
        grid.performScrollToIndex(19)
        // Index 21 is there once the second page has loaded.
        compose.waitUntil(10_000) { runCatching { grid.performScrollToIndex(21) }.isSuccess }
        compose.click("Zona cero")
        compose.waitFor("Reproducir")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("Zona cero").assertIsFocused() }.isSuccess }
    }

    @Test
    fun tvListsCategoriesAndChannelsWithTheProgrammeOnAir() {
        compose.signIn()
        compose.click("Ver canales")
        // TDT opens first; each channel row tells the programme on air.
        val laUnoOnAir = hasText("La 1 HD") and hasText(" · ", substring = true)
        compose.waitUntil(15_000) { compose.onAllNodes(laUnoOnAir).fetchSemanticsNodes().isNotEmpty() }
        compose.click("DEPORTES")
        compose.waitFor("Deportes 1")
        compose.waitUntil(5_000) { compose.onAllNodes(laUnoOnAir).fetchSemanticsNodes().isEmpty() }
    }
}
