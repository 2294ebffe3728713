/*
 * Checks, on the TV MainActivity, that favourites marked on one sign-in come back from the portal
 * after the device's storage is wiped. User "solo" stars a channel in the channel list and adds a
 * movie from its details. The test waits until the portal profile holds both, signs out, clears
 * shared preferences and signs in again. The Favoritos tab must then show both titles.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class FavoritesAppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * scenario.onActivity runs on the main thread, where the back dispatcher must be called.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun aChannelAndAMovieMarkedFavouriteComeBackFromThePortalOnAnotherSignIn() {
        compose.signIn(user = "solo", password = "solo1234")
        compose.click("Ver canales")
        compose.waitFor("La 1 HD")
        // Every channel row has its own ☆, so the star is picked by a parent that holds the
        // channel's name. Once marked it turns into ★.
        compose.onNode(hasText("☆") and hasParent(hasText("La 1 HD"))).performClick()
        compose.waitFor("★")
        back()
        compose.click("Películas")
        compose.click("Ver películas")
        compose.click("ACCIÓN")
        compose.click("Código rojo")
        compose.click("Añadir a favoritos")
        compose.waitFor("Quitar de favoritos")
        back()
        compose.waitFor("ACCIÓN")
        back()
        compose.click("Favoritos")
        compose.waitFor("La 1 HD")
        compose.waitFor("Código rojo")
        // The portal holds both before the account signs out.
        compose.waitUntil(15_000) {
            runBlocking { ObtetoApi.request("/api/app/profile") }.getJSONArray("favorites").length() == 2
        }
        compose.click("Ajustes")
        compose.click("Cerrar sesión")
        compose.waitFor("Inicia sesión con tu cuenta")
        // Signing in again on a device that kept nothing: the favourites come from the portal's profile.
        compose.activity.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE).edit().clear().commit()
        compose.signIn(user = "solo", password = "solo1234")
        compose.click("Favoritos")
        compose.waitFor("La 1 HD")
        compose.waitFor("Código rojo")
    }
}
