// Stand-in for the device's filesystem statistics (a device part): on a device Os.fstatvfs tells the
// free space of the volume an open file lives on; under Robolectric that native call gives nothing
// (null). This shadow of libcore's Linux keeps Robolectric's own calls and answers fstatvfs with the
// free space of the host's disk that holds the app's files. Registered for tests and the start in
// src/test/resources/robolectric.properties.
package com.obteto.host

import android.system.StructStatVfs
import java.io.FileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class StandInFilesystem : ShadowLinux() {
    @Implementation
    fun fstatvfs(fd: FileDescriptor): StructStatVfs {
        val disk = RuntimeEnvironment.getApplication().filesDir
        val block = 4096L
        return StructStatVfs(block, block, disk.totalSpace / block, disk.freeSpace / block, disk.usableSpace / block, 0, 0, 0, 0, 0, 255)
    }
}
