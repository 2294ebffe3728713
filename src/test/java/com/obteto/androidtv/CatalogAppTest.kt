package com.obteto.androidtv

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.obteto.host.AndroidKeyStoreStandIn
import com.obteto.host.PortalStandIn
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class CatalogAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun signIn() {
        AndroidKeyStoreStandIn.install()
        PortalStandIn.start()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("demo")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("demo1234")
        compose.onNodeWithText("Entrar").performClick()
        shows("Películas")
    }

    private fun shows(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    @Test
    fun moviesListCategoriesAndPostersPageOnAndReturnToTheOpenedPoster() {
        compose.onNodeWithText("Películas").performClick()
        compose.onNodeWithText("Ver películas").performClick()
        shows("RECIÉN AÑADIDAS")
        shows("ACCIÓN").performClick()
        shows("Código rojo")
        // Scrolling to the end of the first page (20 of 22) loads the second.
        val grid = compose.onAllNodes(hasScrollToIndexAction())[1]
        grid.performScrollToIndex(19)
        grid.performScrollToIndex(21)
        shows("Zona cero").performClick()
        shows("details: movies")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("Zona cero").assertIsFocused() }.isSuccess }
    }

    @Test
    fun tvListsCategoriesAndChannelsWithTheProgrammeOnAir() {
        compose.onNodeWithText("Ver canales").performClick()
        // TDT opens first; each channel row tells the programme on air.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("La 1 HD") and hasText(" · ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        shows("DEPORTES").performClick()
        shows("Deportes 1")
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("La 1 HD") and hasText(" · ", substring = true)).fetchSemanticsNodes().isEmpty()
        }
    }
}
