/*
 * Sign-in tests in three parts. The first is a UI flow on MobileMainActivity with a wrong and then
 * a right password, followed by a restart and sign-out. The second checks the saved-session
 * resolver after a refused token, and the third checks the startup runner's deadline on virtual
 * time.
 */
package com.obteto.androidtv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MobileMainActivity>()

    @Test
    fun signInRestartAndSignOut() {
        // wait = false because this attempt is expected to show an error rather than sign in.
        compose.signIn(password = "wrong", wait = false)
        compose.waitFor("Usuario o contraseña incorrectos.")
        compose.signIn(user = "ana", password = "ana2026")
        compose.waitFor("Tu cuenta expira en 7 días")
        // A restart opens home through the saved session, without the form.
        compose.activityRule.scenario.recreate()
        compose.waitFor("Ver canales")
        compose.onAllNodesWithText("Ajustes").onFirst().performClick()
        compose.onAllNodesWithText("Cerrar sesión").onFirst().performClick()
        compose.waitFor("Inicia sesión con tu cuenta")
    }

    @Test
    fun savedSessionSignsInAgainOnlyWithCredentialsAfter401() = runBlocking {
        // The stored token "revoked" is refused, and the saved credentials yield a new token and
        // the user "demo".
        val (token, user) = resolveSavedSession("revoked", SavedCredentials("demo", "demo1234"))
        assertNotEquals("revoked", token)
        assertEquals("demo", user.optString("username"))
        // Without credentials, the refusal surfaces as an ApiException with status 401.
        val refused = runCatching { resolveSavedSession("revoked", null) }.exceptionOrNull()
        assertEquals(401, (refused as ApiException).statusCode)
    }

    @Test
    fun startupDeadlineEndsAStalledRestore() {
        val scope = TestScope(StandardTestDispatcher())
        var outcome = ""
        // restore awaits a deferred that nothing ever completes, so only the deadline can end it.
        SessionStartupRunner<String>(scope).start(
            restore = { CompletableDeferred<String>().await() },
            onReady = { outcome = "ready" },
            onFailure = { outcome = "failed" },
            onTimeout = { outcome = "timeout" },
        )
        scope.advanceTimeBy(19_999)
        assertEquals("", outcome)
        // Nothing fires in the first 19 999 virtual ms, and 2 ms more makes the timeout fire,
        // which brackets a 20 s deadline.
        scope.advanceTimeBy(2)
        assertEquals("timeout", outcome)
    }
}
