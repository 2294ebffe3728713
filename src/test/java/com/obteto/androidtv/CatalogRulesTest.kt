/*
 * Robolectric unit tests that call the catalog's key handlers and state helpers directly, without
 * composing any screen. They cover D-pad moves in the live channel list, loading and retrying the
 * next poster page, when lists are due for refresh, guide parsing, filtering of favourites, and
 * the first page of a fresh catalog. Each test builds plain states or JSON replies and checks the
 * values the helpers return or leave behind.
 */
package com.obteto.androidtv

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.test.core.app.ApplicationProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    /**
     * Wraps a platform key event in Compose's KeyEvent, ACTION_DOWN by default, so the handlers
     * get the same type of event as from a remote.
     */
    private fun key(code: Int, action: Int = AndroidKeyEvent.ACTION_DOWN) = KeyEvent(AndroidKeyEvent(action, code))

    @Test
    fun liveListKeysCountFromThePendingChannelAndStayInTheList() {
        val channels = listOf(Entry("a", "A"), Entry("b", "B"), Entry("c", "C"))
        val moves = mutableListOf<Int>()
        var categoryFocused = false
        fun press(code: Int, index: Int, action: Int = AndroidKeyEvent.ACTION_DOWN) =
            handleLiveListKey(key(code, action), index, channels.size, { moves += it }, { categoryFocused = true })
        // A Down pressed before focus reached "b" moves on from "b", not from the row focused.
        val pending = pendingChannelIndex(channels, mutableStateOf("b"), 0)
        assertTrue(press(AndroidKeyEvent.KEYCODE_DPAD_DOWN, pending))
        assertTrue(press(AndroidKeyEvent.KEYCODE_DPAD_DOWN, 2))
        assertTrue(press(AndroidKeyEvent.KEYCODE_DPAD_UP, 0))
        // Only the first Down, from "b" to index 2, moves. Down on the last row and Up on the
        // first are consumed without a move, which keeps focus in the list.
        assertEquals(listOf(2), moves)
        // A key-up of Left is not handled; only the key-down moves focus to the categories.
        assertEquals(false, press(AndroidKeyEvent.KEYCODE_DPAD_LEFT, 1, AndroidKeyEvent.ACTION_UP))
        assertTrue(press(AndroidKeyEvent.KEYCODE_DPAD_LEFT, 1) && categoryFocused)
    }

    @Test
    fun downOnTheLastPosterRowLoadsOrRetriesTheNextPage() {
        // A list of ten posters. The expected calls: index 5 triggers nothing, index 8 asks for
        // more, index 9 with an error retries, and index 9 while loading or on page 2 triggers
        // nothing. Every Down is still consumed.
        val posters = List(10) { Entry("$it", "T$it", type = "movie") }
        val calls = mutableListOf<String>()
        fun down(index: Int, page: Int, loading: Boolean, error: String): Boolean = CatalogPosterKeyHandler(
            false, index, 4, posters, page, 2, loading, error, { calls += "retry" }, { calls += "more" }, emptyList(),
            FocusRequester(), LazyGridState(), emptyList(), CoroutineScope(Dispatchers.Unconfined), "", LazyListState(),
            emptyList(), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null),
        ).invoke(key(AndroidKeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(down(5, 1, false, ""))
        assertTrue(down(8, 1, false, ""))
        assertTrue(down(9, 1, false, "Error HTTP 503"))
        assertTrue(down(9, 1, true, ""))
        assertTrue(down(9, 2, false, ""))
        assertEquals(listOf("more", "retry"), calls)
    }

    @Test
    fun listsAreDueAnIntervalAfterTheLastRefreshAndNotBeforeTheRetry() {
        val preferences = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
        // The last refresh is stored at 1000 under the account's key.
        preferences.edit().putLong("account_demo_lists_refreshed_at", 1_000L).apply()
        val on = mutableStateOf(true)
        val retry = Ref.LongRef()
        // With an interval of 100 and no retry, the lists are due at 1000 + 100 = 1100, even
        // though now (2000) is already later.
        assertEquals(1_100L, listsDueAt(preferences, "account_demo_lists_refreshed_at", 100L, retry, on, 2_000L))
        retry.element = 5_000L
        // A retry at 5000, later than 1100, moves the due time to the retry.
        assertEquals(5_000L, listsDueAt(preferences, "account_demo_lists_refreshed_at", 100L, retry, on, 2_000L))
        retry.element = 0L
        // With now at 500, earlier than the stored 1000, the result is now plus the interval: 600.
        assertEquals(600L, listsDueAt(preferences, "account_demo_lists_refreshed_at", 100L, retry, on, 500L))
        on.value = false
        // When refreshing is off, the lists are never due.
        assertEquals(Long.MAX_VALUE, listsDueAt(preferences, "account_demo_lists_refreshed_at", 100L, retry, on, 2_000L))
    }

    @Test
    fun guideKnowsTheProgrammeOnAirAndCollectionsFollowTheLists() {
        val now = System.currentTimeMillis()
        // Builds ISO-8601 instants relative to the current time, so "Ahora" is on air whenever the
        // test runs.
        fun at(minutes: Long) = java.time.Instant.ofEpochMilli(now + minutes * 60_000L).toString()
        fun programme(title: String, start: String, end: String) =
            JSONObject().put("title", title).put("description", "").put("start", start).put("end", end)
        val guides = parseLiveGuides(
            JSONObject().put(
                "101",
                JSONArray()
                    .put(programme("Después", at(30), at(60)))
                    .put(programme("Roto", "ayer", at(10)))
                    .put(programme("Ahora", at(-10), at(30))),
            ),
        )
        val guide = guides.getValue("101")
        // The programme with an unparseable start is dropped, and the rest are ordered by start,
        // even though "Ahora" was added last.
        assertEquals(listOf("Ahora", "Después"), guide.items.map { it.title })
        assertEquals("Ahora", guide.now?.title)
        assertEquals("Después", guide.next?.title)

        val channels = mutableStateOf(listOf(Entry("101", "La 1 HD", "1", type = "live"), Entry("102", "La 2", "1", type = "live")))
        val favorites = mutableStateOf(listOf(Entry("102", "La 2 (antes)", type = "live"), Entry("2001", "Peli", type = "movie"), Entry("999", "Gone", type = "live")))
        // Favourites keep only live entries that are in the channel list and take the channel's
        // current name: "La 2", not "La 2 (antes)". The movie and channel 999 are dropped.
        assertEquals(listOf("La 2"), channels.liveEntriesFor(mutableStateOf(emptyList()), favorites, "favorites").map { it.name })
        assertEquals(2, channels.liveEntriesFor(mutableStateOf(emptyList()), favorites, "1").size)
    }

    @Test
    fun aFreshCatalogOpensAtItsRecentCategoryCappedToTheRecentLimit() {
        // The reply carries 30 items across three pages, with "recent" as its sort.
        val reply = JSONObject()
            .put("categories", JSONArray().put(JSONObject().put("id", "recent").put("name", "Recién añadidas")).put(JSONObject().put("id", "11").put("name", "Acción")))
            .put("items", JSONArray((1..30).map { JSONObject().put("id", "$it").put("name", "T$it").put("kind", "movie") }))
            .put("pageCount", 3).put("total", 45).put("sort", "recent")
        val category = Ref.ObjectRef<String>().apply { element = "" }
        val selected = mutableStateOf("")
        val entries = mutableStateOf<List<Entry>>(emptyList())
        val categories = mutableStateOf<List<Shelf>>(emptyList())
        val sort = mutableStateOf("")
        showFirstPage(
            "movies", category, Ref.ObjectRef<String>().apply { element = "" }, false, categories, mutableStateOf(""), selected,
            sort, mutableIntStateOf(1), mutableIntStateOf(0), mutableStateOf(emptyList()), mutableStateOf(emptyList()), entries,
            reply, readShelves(reply),
        )
        // The fixed "all", "viewed" and "favorites" categories go after "recent" and before the
        // categories from the server.
        assertEquals(listOf("recent", "all", "viewed", "favorites", "11"), categories.value.map { it.id })
        assertEquals("recent", selected.value)
        assertEquals("recent", sort.value)
        // The page is cut to RecentAddedLimit.COUNT, although the reply carried 30 items.
        assertEquals(RecentAddedLimit.COUNT, entries.value.size)
    }
}
