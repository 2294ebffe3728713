/*
 * Lets one live video surface appear either fullscreen or inside a preview rectangle elsewhere in
 * the Compose tree. liveVideoAnchor writes the anchor's root bounds into a shared
 * TvLiveVideoPlacement. liveBackdrop cuts a hole of those bounds out of its own drawing so the
 * video underneath shows through. TvLiveVideoSurface places a PlayerView, attached to the session,
 * at those bounds or across the full area. Because the placement's fields are Compose state,
 * changing bounds, mode, zoom or generation updates the readers in drawing, layout and
 * composition.
 */
package com.obteto.androidtv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.PlayerView
import kotlin.math.roundToInt

internal class TvLiveVideoPlacement(
    initialMode: VodVideoSize,
    initialZoom: Float,
) {
    /**
     * Bounds are in root coordinates, and null means there is no preview hole to draw or fill.
     */
    var previewBounds by mutableStateOf<Rect?>(null)
        private set

    var fullscreenMode by mutableStateOf(initialMode)
    var fullscreenZoom by mutableFloatStateOf(initialZoom)
    var surfaceGeneration by mutableIntStateOf(0)

    /**
     * Bounds under one pixel in either dimension are ignored, so a collapsed anchor leaves the
     * last usable bounds in place.
     */
    fun reportPreview(bounds: Rect) {
        if (bounds.width >= 1f && bounds.height >= 1f) {
            previewBounds = bounds
        }
    }

    fun clearPreview() {
        previewBounds = null
    }
}

/**
 * Defaults to null when no placement is provided.
 */
internal val LocalTvLiveVideoPlacement = compositionLocalOf<TvLiveVideoPlacement?> { null }

@Composable
internal fun Modifier.liveBackdrop(placement: TvLiveVideoPlacement?): Modifier {
    // With no placement, the modifier is returned unchanged.
    if (placement == null) return this
    // This node's own root position turns the hole's root bounds into local ones.
    val rootOffset = remember { mutableStateOf(Offset.Zero) }
    return this
        .onGloballyPositioned { rootOffset.value = it.positionInRoot() }
        .drawWithContent {
            val hole = placement.previewBounds
            if (hole == null) {
                drawContent()
            } else {
                val offset = rootOffset.value
                // Difference draws everything except the hole. For example, a hole at root left
                // 100 over a node at root x 40 clips from local x 60.
                clipRect(
                    left = hole.left - offset.x,
                    top = hole.top - offset.y,
                    right = hole.right - offset.x,
                    bottom = hole.bottom - offset.y,
                    clipOp = ClipOp.Difference,
                ) {
                    this@drawWithContent.drawContent()
                }
            }
        }
}

/**
 * Reports bounds on every global positioning, so moves and resizes of the anchor reach the
 * placement.
 */
internal fun Modifier.liveVideoAnchor(placement: TvLiveVideoPlacement?): Modifier {
    if (placement == null) return this
    return this.onGloballyPositioned { coordinates ->
        placement.reportPreview(coordinates.boundsInRoot())
    }
}

@Composable
internal fun TvLiveVideoSurface(
    session: TvLivePlaybackSession,
    placement: TvLiveVideoPlacement,
    fullscreen: Boolean,
    previewZoom: Boolean,
) {
    // One player per session, created on the first call to session.player().
    val player = remember(session) { session.player() }
    val videoSizeState = remember(player) { mutableStateOf(player.videoSize) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero-sized reports are skipped, so the last real video size is kept.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    videoSizeState.value = videoSize
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Fullscreen uses the chosen mode; the preview uses ZOOM or FIT.
    val renderMode = if (fullscreen) {
        placement.fullscreenMode
    } else if (previewZoom) {
        VodVideoSize.ZOOM
    } else {
        VodVideoSize.FIT
    }
    // Zoom applies only in fullscreen, and the preview always uses 1.
    val fullscreenZoom = if (fullscreen) placement.fullscreenZoom else 1f
    // previewBounds is read during measuring, so bound changes cause a new layout without
    // rebuilding this policy.
    val measurePolicy = remember(placement, fullscreen) {
        androidx.compose.ui.layout.MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth.coerceAtLeast(1)
            val height = constraints.maxHeight.coerceAtLeast(1)
            // Without bounds, the preview child is 1x1 at the origin.
            val targetBounds = if (fullscreen) null else placement.previewBounds
            val x = targetBounds?.left?.roundToInt()?.coerceIn(0, width - 1) ?: 0
            val y = targetBounds?.top?.roundToInt()?.coerceIn(0, height - 1) ?: 0
            // For example, a left of 1900.4 in a 1920-wide layout gives x 1900, so the child's
            // width is capped at 20.
            val childWidth = if (fullscreen) {
                width
            } else {
                (targetBounds?.width ?: 1f).roundToInt().coerceIn(1, width - x)
            }
            val childHeight = if (fullscreen) {
                height
            } else {
                (targetBounds?.height ?: 1f).roundToInt().coerceIn(1, height - y)
            }
            val placeable = measurables.single().measure(
                Constraints.fixed(childWidth, childHeight)
            )
            // Root coordinates are used directly as offsets inside this full-size layout.
            layout(width, height) {
                placeable.place(x, y)
            }
        }
    }

    Layout(
        content = {
            // A new surface generation forces a fresh PlayerView for the session.
            key(session, placement.surfaceGeneration) {
                // On each update, the SurfaceView buffer is set to the video's pixel size when it
                // is known, then the render mode and zoom are applied. onRelease detaches the view
                // from the session.
                AndroidView(
                    factory = { context ->
                        PlayerView(context).apply {
                            // Keeps the last frame on reset and shows black otherwise; with no
                            // controller and blocked focus, the view never takes D-pad focus.
                            setKeepContentOnPlayerReset(true)
                            setShutterBackgroundColor(android.graphics.Color.BLACK)
                            setBackgroundColor(android.graphics.Color.BLACK)
                            setEnableComposeSurfaceSyncWorkaround(true)
                            useController = false
                            isFocusable = false
                            isFocusableInTouchMode = false
                            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            // The view is attached as soon as it is built, and the session may
                            // defer it until its surface is valid.
                            session.attach(this)
                        }
                    },
                    onReset = null,
                    onRelease = { session.detach(it) },
                    update = { view ->
                        val videoSize = videoSizeState.value
                        if (videoSize.width > 0 && videoSize.height > 0) {
                            (view.videoSurfaceView as? android.view.SurfaceView)
                                ?.holder
                                ?.setFixedSize(videoSize.width, videoSize.height)
                        }
                        applyVodVideoSize(view, renderMode, fullscreenZoom, videoSize)
                    },
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = measurePolicy,
    )
}
