/*
 * Robolectric tests of the update flow in a television configuration. The rule order starts the
 * portal before the activity launches. Before each test, the portal publishes version 1.1.0. After
 * each test, the corrupted download is turned off, even if the test failed partway. One test goes
 * through sign-in, dismissal, a manual check, and an install that fails and then succeeds. The
 * other calls checkBrowserUpdateNotice directly, to show that a dismissed version stays dismissed
 * until it is marked required.
 */
package com.obteto.androidtv

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class AppUpdateTest {
    /**
     * Order 0 makes the portal ready, and the update published, before the compose rule launches
     * the activity.
     */
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun repair() {
        standIns.portal.corruptUpdate(false)
    }

    @Before
    fun publishNewerVersion() {
        // This runs inside both rules, after the activity has started, and replaces the version
        // published by the rule. It still comes before sign-in, which triggers the check.
        standIns.portal.setUpdate("1.1.0", 110)
    }

    @Test
    fun newerVersionOpensAfterSignInAndTheTvDownloadIsVerified() {
        compose.signIn(tv = true)
        compose.waitFor("Nueva versión 1.1.0")
        compose.onNodeWithText("Ahora no").performClick()
        // Waiting for "Ajustes" confirms that dismissing leads on to the home screen.
        compose.waitFor("Ajustes")

        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Buscar actualizaciones").performScrollTo().performClick()
        compose.waitFor("Nueva versión 1.1.0")
        // With the download corrupted, verification fails and the error message shows instead of
        // an installer.
        standIns.portal.corruptUpdate(true)
        compose.onNodeWithText("Instalar actualización").performClick()
        compose.waitFor("No se pudo comprobar la actualización descargada. Reintenta (D3).")

        standIns.portal.corruptUpdate(false)
        compose.onNodeWithText("Instalar actualización").performClick()
        compose.waitFor("Descarga terminada", substring = true)
        // The activity Robolectric records as started is the installer intent, typed as an APK.
        val installer = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // An API base written with its slash gives the same address.
        val grant = "/api/app/update/download/" + "a".repeat(43)
        // A base ending in a slash and a grant starting with one join with a single slash.
        assertEquals("https://media-portal.example$grant", BrowserUpdatePolicy.downloadUrl("https://media-portal.example/", grant))
    }

    @Test
    fun aDismissedVersionStaysDismissedUnlessRequired() = runBlocking {
        val login = JSONObject().put("username", "demo").put("password", "demo1234")
        // Signs in through the API, not the form, and sets the token that later requests use.
        val session = ObtetoApi.request("/api/app/login", "POST", login).getString("token")
        ObtetoApi.token = session
        val screen = mutableStateOf("home")
        val dismissed = mutableStateOf<String?>("1.1.0")
        suspend fun check() = checkBrowserUpdateNotice(session, mutableStateOf(null), mutableStateOf(""), screen, dismissed, screen)
        check()
        // The dismissed version equals the published one, so the screen stays on home.
        assertEquals("home", screen.value)
        standIns.portal.setUpdate("1.1.0", 110, required = true)
        check()
        // Once the version is marked required, the update screen opens even though it was
        // dismissed.
        assertEquals("update", screen.value)
    }
}
