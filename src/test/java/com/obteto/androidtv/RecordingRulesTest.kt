/*
 * Robolectric tests of TvRecordings scheduling against the shadow AlarmManager, with exact alarms
 * allowed before each test. They check which time ranges clash across accounts, and that each
 * scheduled recording owns one alarm at its start time.
 */
package com.obteto.androidtv

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Rounds the current time down to a whole hour and adds two hours, so 10:25 gives 12:00. Even
     * the slot starting 30 minutes before base is then in the future.
     */
    private val base = (System.currentTimeMillis() / 3_600_000L + 2) * 3_600_000L

    // Minutes from base, on the same channel.
    private fun schedule(owner: String, from: Int, to: Int) =
        TvRecordings.schedule(context, owner, "101", "Telediario", base + from * 60_000L, base + to * 60_000L)

    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    fun onlyPendingRecordingsOfAnyAccountClashAndBackToBackOnesDoNot() {
        schedule("demo", 0, 60)
        schedule("demo", 60, 90)
        // The 60–90 and −30–0 slots only touch the 0–60 slot at its ends, so back-to-back ranges
        // are accepted. The 30–45 slot overlaps it and is refused, even for another account.
        schedule("demo", -30, 0)
        val clash = assertThrows(ContentDownloadFailure::class.java) { schedule("ana", 30, 45) }
        assertEquals("Ya hay una grabación programada durante ese horario.", clash.clientMessage)
        // A finished recording no longer holds its time.
        TvRecordings.finish(context, TvRecordings.list(context, "demo").single { it.startsAt == base }, "Grabación guardada.")
        schedule("ana", 30, 45)
    }

    @Test
    fun eachRecordingArmsItsOwnAlarmAndCancellingOneKeepsTheOther() {
        schedule("demo", 0, 30)
        schedule("demo", 30, 60)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // 1_800_000 ms is the 30-minute offset of the second start.
        assertEquals(listOf(base, base + 1_800_000L), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
        TvRecordings.cancel(context, TvRecordings.list(context, "demo").single { it.startsAt == base })
        assertEquals(listOf(base + 1_800_000L), alarms.scheduledAlarms.map { it.triggerAtTime })
        assertEquals(listOf(base + 1_800_000L), TvRecordings.list(context, "demo").map { it.startsAt })
    }
}
