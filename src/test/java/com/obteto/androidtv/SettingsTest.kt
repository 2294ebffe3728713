/*
 * Compose UI test of settings in a single run. It covers a toggle that must survive recreating the
 * activity, and the clearing of two caches that the test fills first. It also covers refreshing
 * the lists and the exit option reached by pressing back twice.
 */
package com.obteto.androidtv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import coil.Coil
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingSurvivesRestartCacheClearsListsRefreshAndBackTwiceLeaves() {
        compose.signIn()
        compose.waitFor("Ajustes")
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Actualizar la guía automáticamente").performScrollTo().performClick()
        compose.onNode(hasText("Actualizar la guía automáticamente") and hasText("Desactivado")).assertExists()

        // Recreating the activity rebuilds the UI, so seeing "Desactivado" again shows that the
        // setting outlives the activity.
        compose.activityRule.scenario.recreate()
        compose.waitFor("Ajustes")
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNode(hasText("Actualizar la guía automáticamente") and hasText("Desactivado")).assertExists()
        // Something in each temporary cache: the playback buffer's folder and the images.
        val buffer = File(compose.activity.cacheDir, "vod-buffer").apply { mkdirs(); resolve("0.v3.exo").writeText("x") }
        val images = Coil.imageLoader(compose.activity).diskCache!!
        images.openEditor("poster")!!.apply { data.toFile().writeText("x") }.commit()
        compose.onNodeWithText("Borrar caché temporal").performScrollTo().performClick()
        compose.waitFor("Caché temporal borrada.")
        assertFalse(buffer.resolve("0.v3.exo").exists())
        // openSnapshot gives null once Coil's disk cache no longer holds the key.
        assertNull(images.openSnapshot("poster"))
        compose.onNodeWithText("Actualizar listas ahora").performScrollTo().performClick()
        compose.waitFor("Listas actualizadas.")

        // Two back presses lead to the "Cerrar app" option, and clicking it must finish the
        // activity.
        repeat(2) { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        compose.onNodeWithText("Cerrar app").performClick()
        assertTrue(compose.activity.isFinishing)
    }
}
