/*
 * Shows a dialog with two pages, switched by the local manualPage state: the list of VodVideoSize
 * entries and a manual zoom page. Each list item receives selected, selectedFocus, onSelect,
 * onDismiss and manualPage, so an item can open the zoom page. The zoom box passes key events
 * through VideoSizeKeyZoomHandler to onZoom, which takes an update function, and it shows the zoom
 * value the caller passes back in. Each time the page changes, focusVideoSizeDialog is launched
 * again to move focus for the page now shown.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlin.math.roundToInt

/** The video sizes to choose from; "Zoom manual" opens a page where left and right set the zoom. */
@Composable
internal fun VideoSizeDialog(
    television: Boolean,
    selected: VodVideoSize,
    zoom: Float,
    onSelect: (VodVideoSize) -> Unit,
    onZoom: ((Float) -> Float) -> Unit,
    onDismiss: () -> Unit,
) {
    // This state lives outside the Dialog content, so flipping it recomposes the dialog and
    // switches between the two pages.
    val manualPage = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val selectedFocus = remember { FocusRequester() }
    val zoomFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        // Both values are read inside Dialog, so they describe the dialog's own window rather than
        // the screen behind it.
        val dialogInput = LocalInputModeManager.current
        val dialogWindow = LocalWindowInfo.current
        // The effect is keyed on the page, so each switch cancels the previous run and starts a
        // new one.
        LaunchedEffect(manualPage.value) {
            focusVideoSizeDialog(
                television, dialogInput, listState, selected, zoomFocus, selectedFocus, dialogWindow, manualPage,
            )
        }
        Column(
            Modifier.width(420.dp)
                .background(Panel, RoundedCornerShape(14.dp))
                .border(1.dp, Line, RoundedCornerShape(14.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvText("Tamaño de imagen", fontSize = 20, fontWeight = FontWeight.SemiBold)
            if (manualPage.value) {
                // focusRequester comes before focusable, so zoomFocus targets this box; onKeyEvent
                // then receives keys while the box holds focus.
                Box(
                    Modifier.fillMaxWidth()
                        .focusRequester(zoomFocus)
                        .onKeyEvent(VideoSizeKeyZoomHandler(onZoom))
                        .focusable()
                        .border(2.dp, PlayerAccent, RoundedCornerShape(10.dp))
                        .padding(14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // For example, a zoom of 1.25 shows "◀   125 %   ▶".
                    TvText("◀   ${(zoom * 100).roundToInt()} %   ▶", fontSize = 22, fontWeight = FontWeight.Bold)
                }
                TvText("Izquierda y derecha cambian el zoom.", color = Muted, fontSize = 12)
                ActionButton("Hecho", onDismiss)
            } else {
                // The sizes appear in declaration order, and each item is keyed by its enum name.
                val sizes = VodVideoSize.entries
                LazyColumn(
                    Modifier.heightIn(max = 420.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(
                        sizes.size,
                        key = VideoSizeItemKey({ (it as VodVideoSize).name }, sizes),
                        contentType = VideoSizeItemContentType(NullContentType, sizes),
                    ) { index -> VideoSizeItemContent(sizes, selected, selectedFocus, onSelect, onDismiss, manualPage)(this, index) }
                }
            }
        }
    }
}
