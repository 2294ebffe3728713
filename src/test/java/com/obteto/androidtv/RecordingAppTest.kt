package com.obteto.androidtv

import android.app.AlarmManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.obteto.host.StandInAlarms
import com.obteto.host.StandInStorageVolumes
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class RecordingAppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // Time passes as on a device: the main looper runs what falls due (the recording service works there).
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    @Test
    fun aRecordingAMinuteAheadWaitsRunsAtItsAlarmAndSavesTheLiveStream() {
        val app = RuntimeEnvironment.getApplication()
        // The device: exact alarms allowed (Alarmas y recordatorios) and a USB drive, where recordings go.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val usb = StandInStorageVolumes.plugUsbDrive()

        compose.signIn()
        compose.click("Ver canales")
        compose.click("Guía de TV")
        compose.click("Grabaciones")
        compose.click("Por horario")
        compose.click("Motor TV")
        compose.click("Programar grabación")
        compose.waitFor("Programada")
        // Another one at the same time is refused.
        compose.click("Motor TV")
        compose.click("Programar grabación")
        compose.waitFor("Ya hay una grabación programada durante ese horario.")
        // At its start (the next whole minute) the alarm goes off; its receiver starts the recording service.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        while (System.currentTimeMillis() < alarm.triggerAtTime) Thread.sleep(200)
        StandInAlarms.run()
        shadowOf(Looper.getMainLooper()).idle()
        Robolectric.buildService(TvRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { compose.shows("Grabando") }
        // Some seconds of the channel reach the drive, then its broadcast stops.
        val folder = File(usb, "Obteto")
        waitUntil { folder.listFiles().orEmpty().any { it.length() > 300_000 } }
        standIns.portal.stopLive("105")
        try {
            waitUntil { compose.shows("Grabación guardada con cortes.") }
        } finally {
            standIns.portal.resumeLive("105")
        }
        assertTrue(folder.listFiles().orEmpty().single { it.name.endsWith(".ts") }.length() > 100_000)
        // It plays from the drive: the player keeps the screen on while it plays.
        compose.click("Reproducir grabación")
        waitUntil { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
    }
}
