// Stand-in for the app's folders on the device's storage volumes (a device part): on a device
// Context.getExternalFilesDirs lists the app's folder on the primary storage and then on each mounted
// USB drive or SD card; Robolectric's lists the primary one only. This shadow adds the app's folder on
// each volume given to ShadowEnvironment.addExternalDir (whose state and removability are set there
// too); plugUsbDrive() adds a mounted USB drive. Registered for tests and the start in
// src/test/resources/robolectric.properties; with no volume added, nothing changes.
package com.obteto.host

import android.os.Environment
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class StandInStorageVolumes : ShadowContextImpl() {
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> =
        super.getExternalFilesDirs(type) + Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().packageName)
            .map { (if (type == null) it else File(it, type)).apply { mkdirs() } }

    companion object {
        /** Plugs a USB drive in (mounted, removable); returns the app's Download folder on it. */
        @JvmStatic
        fun plugUsbDrive(): File {
            ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("usb"), Environment.MEDIA_MOUNTED)
            return RuntimeEnvironment.getApplication().getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS).last()
                .also { ShadowEnvironment.setExternalStorageRemovable(it, true) }
        }
    }
}
