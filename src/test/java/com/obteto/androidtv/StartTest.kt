/*
 * Checks that a fresh start of MainActivity shows the user and password fields and the "Entrar"
 * button of the login form, without the StandIns rule that the other UI tests use.
 */
package com.obteto.androidtv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheLoginForm() {
        compose.onNodeWithText("Usuario").assertIsDisplayed()
        compose.onNodeWithText("Contraseña").assertIsDisplayed()
        compose.onNodeWithText("Entrar").assertIsDisplayed()
    }
}
