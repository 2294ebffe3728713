/*
 * Runs the TV MainActivity under Robolectric on a 960×540 landscape screen and checks the details
 * screens of one movie and two series. Shared preferences are seeded with recent entries and
 * watched episodes before signing in, so the app reads them at sign-in. Each title is then opened
 * from the Recientes tab and left with back, so every step relies on the screen the previous one
 * left behind.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DetailsTest {
    /**
     * A lower order makes this rule the outer one, so StandIns is set up before the activity rule
     * at order 1 launches MainActivity.
     */
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The tab text can match more than one node, so onLast picks the last match. The title itself
     * must match exactly one node, or onNodeWithText fails.
     */
    private fun open(tab: String, name: String) {
        compose.onAllNodesWithText(tab).onLast().performClick()
        compose.onNodeWithText(name).performClick()
    }

    /**
     * The back press goes through the activity's OnBackPressedDispatcher on the UI thread, the
     * same path as a real back key.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun moviesAndSeriesShowTheirDetails() {
        // Makes episode loading fail for series 3002 before anything loads, which the last step of
        // the test checks.
        standIns.portal.failEpisodes("3002")
        // Seen before on this device: a movie and two series; the first two episodes of one watched.
        val preferences = compose.activity.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
        // Keys carry the account name ("demo"), so these entries belong to the user who signs in
        // below.
        writeEntries(preferences, "account_demo_recent", listOf(
            Entry("2001", "El faro del norte", type = "movie"),
            Entry("3001", "Hospital Central Norte", type = "series"),
            Entry("3002", "La academia", type = "series"),
        ))
        // commit writes synchronously, so the values are stored before sign-in reads them. Episode
        // 3001102 has the later play time (2000 against 1000), so it counts as the latest watched.
        preferences.edit()
            .putBoolean("account_demo_episode_watched_3001_3001101", true).putLong("account_demo_episode_played_3001_3001101", 1_000L)
            .putBoolean("account_demo_episode_watched_3001_3001102", true).putLong("account_demo_episode_played_3001_3001102", 2_000L)
            .commit()
        // The text fields are told apart by position: the first takes the username and the second
        // the password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("demo")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("demo1234")
        compose.onNodeWithText("Entrar").performClick()
        compose.waitUntilExactlyOneExists(hasText("Recientes"), 10_000)
        compose.onNodeWithText("Recientes").performClick()

        open("Películas", "El faro del norte")
        // The synopsis is longer than this fragment, hence substring matching.
        compose.waitUntilExactlyOneExists(hasText("Una farera descubre", substring = true), 10_000)
        compose.onNodeWithText("Reproducir").assertExists()
        compose.onNodeWithText("Marcar como visto").performClick()
        // Marking flips the button's label, which confirms the change took effect.
        compose.waitUntilExactlyOneExists(hasText("Marcar como no visto"), 5_000)
        back()

        // The resume action names the episode after the last watched one; a season opens to its episodes.
        open("Series", "Hospital Central Norte")
        // E1 and E2 are watched and E2 was played last (2000), so the resume button names E3.
        compose.waitUntilExactlyOneExists(hasText("Ver T1 · E3: Capítulo 3"), 10_000)
        // The season header carries more text than its name, so it is matched by substring.
        compose.onNodeWithText("TEMPORADA 1", substring = true).performClick()
        compose.waitUntilExactlyOneExists(hasText("Capítulo 4"), 5_000)
        back()

        open("Series", "La academia")
        // The failure set by failEpisodes("3002") shows as this message in place of the episode
        // list.
        compose.waitUntilExactlyOneExists(hasText("No se pudieron cargar los capítulos", substring = true), 15_000)
    }
}
