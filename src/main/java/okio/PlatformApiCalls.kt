/*
 * Static helpers that each forward straight to one platform call, keeping no state and adding no
 * logic of their own.
 */
package okio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import java.util.concurrent.CompletableFuture

/** Platform API calls kept in separate methods. */
object PlatformApiCalls {
    @JvmStatic
    fun createCompletableFuture(): CompletableFuture<Any> {
        // The future starts incomplete, so callers must complete it themselves.
        return CompletableFuture()
    }

    @JvmStatic
    fun notifyAudioDevicesAdded(audioDeviceCallback: AudioDeviceCallback, devices: Array<AudioDeviceInfo>) {
        audioDeviceCallback.onAudioDevicesAdded(devices)
    }

    @JvmStatic
    fun getFromClassValue(cache: ClassValue<*>, cls: Class<*>): Any? {
        // ClassValue computes the value for cls on its first lookup, then returns that cached
        // value on later calls.
        return cache.get(cls)
    }
}
