// Stand-in for Android's alarm delivery (a device part): on a device an alarm goes off once its time
// has come (RTC alarms by the wall clock, the others by the time since boot); Robolectric's
// AlarmManager only keeps what was set. run() fires each alarm whose time has come, as the system
// would (its PendingIntent is sent). Tests and the start call it as time passes.
package com.obteto.host

import android.app.AlarmManager
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object StandInAlarms {
    fun run() {
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter {
            val wallClock = it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP
            it.triggerAtTime <= if (wallClock) System.currentTimeMillis() else SystemClock.elapsedRealtime()
        }.forEach(alarms::fireAlarm)
    }
}
