// Stand-in for libVLC's IVLCVout (the video output of its native engine): the members
// AlternatePlayer calls. MediaPlayer.kt keeps the views and window size given to it.
package org.videolan.libvlc.interfaces

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView

interface IVLCVout {
    fun setVideoView(view: SurfaceView)
    fun setVideoView(view: TextureView)
    fun setVideoSurface(surface: Surface, holder: SurfaceHolder?)
    fun attachViews(listener: OnNewVideoLayoutListener?)
    fun detachViews()
    fun areViewsAttached(): Boolean
    fun setWindowSize(width: Int, height: Int)

    fun interface OnNewVideoLayoutListener {
        fun onNewVideoLayout(vout: IVLCVout, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int)
    }
}
