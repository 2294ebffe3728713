/*
 * Thin top-level wrappers over Android platform APIs: each function only builds an object, casts a
 * value, or reads or writes one property, with no shared state and no required call order.
 */
package androidx.activity

import android.graphics.RenderNode
import android.media.ApplicationMediaCapabilities
import android.media.browse.MediaBrowser
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.window.OnBackInvokedDispatcher

fun createRenderNode(name: String?): RenderNode {
    return RenderNode(name)
}

fun newMediaCapabilitiesBuilder(): ApplicationMediaCapabilities.Builder {
    return ApplicationMediaCapabilities.Builder()
}

/**
 * The nullable cast returns null for null input and throws ClassCastException for a non-null value
 * of any other type.
 */
fun asItemCallback(any: Any?): MediaBrowser.ItemCallback? {
    return any as MediaBrowser.ItemCallback?
}

fun asWindowInsetsAnimationControlListener(any: Any?): WindowInsetsAnimationControlListener? {
    return any as WindowInsetsAnimationControlListener?
}

fun newEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder {
    return EditorBoundsInfo.Builder()
}

fun ComponentDialog.getDialogBackInvokedDispatcher(): OnBackInvokedDispatcher {
    return onBackInvokedDispatcher
}

/**
 * The value is stored as given, with no range check here.
 */
fun WindowManager.LayoutParams.setLayoutInDisplayCutoutMode(layoutInDisplayCutoutMode: Int) {
    this.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
}
