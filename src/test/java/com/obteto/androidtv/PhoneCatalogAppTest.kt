package com.obteto.androidtv

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class PhoneCatalogAppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MobileMainActivity>()

    @Test
    fun moviesListShowsACategoryFromItsFirstTitleAndPagesOn() {
        compose.signIn()
        compose.click("Películas")
        compose.click("Ver películas")
        compose.waitFor("El silencio del río")
        compose.click("TODOS")
        compose.waitFor("Azul profundo")
        // Scrolling to the end of the first page (20 of 37) loads the second.
        val list = compose.onAllNodes(hasScrollToIndexAction())[1]
        list.performScrollToIndex(19)
        // Index 21 exists only once the second page has loaded. runCatching turns a failed scroll
        // into false, so waitUntil keeps retrying.
        compose.waitUntil(10_000) { runCatching { list.performScrollToIndex(21) }.isSuccess }
    }
}
