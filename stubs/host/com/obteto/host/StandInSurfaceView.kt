// Stand-in for the display surface of a SurfaceView (a device part): on a device a SurfaceView's
// holder always has a Surface, valid once the view is shown; Robolectric's holder has none (null),
// which players that check Surface.isValid() cannot take. This shadow gives each holder a valid
// Surface the size of the view. Registered for tests and the start in src/test/resources/robolectric.properties.
package com.obteto.host

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class StandInSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurface(): Surface = surface
        override fun getSurfaceFrame(): Rect = Rect(0, 0, realView.width, realView.height)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
