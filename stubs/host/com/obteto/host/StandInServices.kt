// Stand-in for Android's part in started services (a device part): on a device, startService and
// startForegroundService create the service and hand it each start, and stopService or stopSelf
// destroy it. Under Robolectric a started service only is recorded; run() does what Android would
// with what was recorded since the last call. Tests and the start call it as time passes.
package com.obteto.host

import android.app.Application
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object StandInServices {
    private val running = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var application: Application? = null

    /** Starts what the app asked to start and destroys what was stopped; on the main thread. */
    fun run() {
        // Each test has its own application: services of an earlier one are gone with it.
        if (application !== RuntimeEnvironment.getApplication()) running.clear()
        application = RuntimeEnvironment.getApplication()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        running.entries.removeIf { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val service = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            running.remove(intent.component?.className)?.destroy()
        }
    }
}
