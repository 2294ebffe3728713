package com.obteto.androidtv

object DeviceModePolicy {
    /**
     * A D-pad counts as a TV signal only on devices without a touchscreen.
     */
    fun isTelevision(
        tvUiMode: Boolean,
        leanback: Boolean,
        television: Boolean,
        touchscreen: Boolean,
        dpadNavigation: Boolean
    ): Boolean = tvUiMode || leanback || television ||
        (!touchscreen && dpadNavigation)

    /** Mobile layout only for a mobile launch on a device that is not a television. */
    fun useMobileLayout(mobileLauncher: Boolean, television: Boolean): Boolean =
        mobileLauncher && !television
}
