// Stand-in for libVLC's LibVLC and Media (libvlc-all's native engine can't load on the JVM): the
// members AlternatePlayer calls. They hold what they are given; MediaPlayer.kt reports the events.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri

class LibVLC(val context: Context, val options: List<String>) {
    fun release() = Unit
}

class Media(val library: LibVLC, val uri: Uri) {
    val options = mutableListOf<String>()
    var hardwareDecoding = true
        private set

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        hardwareDecoding = enabled
    }

    fun addOption(option: String) {
        options += option
    }

    fun release() = Unit

    class VideoTrack(val width: Int, val height: Int)
}
