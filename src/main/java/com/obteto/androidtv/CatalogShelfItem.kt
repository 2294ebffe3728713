/*
 * Draws one category row as a rounded box whose fill, border and label color follow whether the
 * row is selected or focus-highlighted. On TV, the D-pad Left key sends focus to the home
 * requester. On live content, the Right key clears the requested live category and channel and
 * sets the first-channel focus flag. A click on live content records this shelf as the requested
 * category before passing its id to onCategory. The three MutableState parameters are only written
 * here, never read.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * One row of the category column in the catalog screen.
 */
@Composable
fun CatalogCategoryItem(
    index: Int,
    items: List<Shelf>,
    categories: List<Shelf>,
    selectedCategory: String?,
    isMobileApp: Boolean,
    isEpisodes: Boolean,
    categoryRowHeight: Dp,
    isLive: Boolean,
    categoryFocusRequesters: List<FocusRequester>,
    onCategory: (String) -> Unit,
    homeFocusRequester: FocusRequester,
    requestedLiveCategoryId: MutableState<String?>,
    requestedLiveChannelId: MutableState<String?>,
    focusFirstLiveChannel: MutableState<Boolean>,
) {
    // The shelf drawn is taken from items, while its focus requester is found by matching its id
    // in categories.
    val shelf = items[index]
    // Position of this shelf in the full category list, used to pick its focus requester
    val categoryIndex = categories.indexOfFirst { it.id == shelf.id }
    val isSelected = shelf.id == selectedCategory
    // Set by onFocusChanged below, and remembered so the value survives recomposition.
    var isFocused by remember { mutableStateOf(false) }
    // Focus highlight only applies on TV, outside the episode list, for a row that is not already selected
    val isFocusHighlighted = !isMobileApp && !isEpisodes && isFocused && !isSelected
    // Emphasis sets the 2 dp focus-green border and the dark label color; a selected row on mobile
    // is emphasized even though focus highlighting is off.
    val isEmphasized = isSelected || isFocusHighlighted

    Box(
        modifier = Modifier
            .widthIn(max = 220.dp)
            .height(categoryRowHeight)
            .clip(RoundedCornerShape(10.dp))
            .background(categoryRowFill(isSelected, isFocusHighlighted))
            .border(
                if (isEmphasized) 2.dp else 1.dp,
                if (isEmphasized) FocusGreen else Line,
                RoundedCornerShape(10.dp),
            )
            .onPreviewKeyEvent { event ->
                if (isMobileApp || event.type != KeyEventType.KeyDown) {
                    // Only key-down events on TV are handled, and returning false passes key-up
                    // and all mobile events on.
                    return@onPreviewKeyEvent false
                }
                when (event.key) {
                    Key.DirectionLeft -> {
                        // Left is consumed, so focus jumps to the home requester instead of moving
                        // by default.
                        homeFocusRequester.requestFocus()
                        true
                    }
                    // On live content, Right resets the requested category and channel and asks
                    // for the first channel to be focused; otherwise false leaves Right to default
                    // focus movement.
                    Key.DirectionRight -> if (isLive) {
                        requestedLiveCategoryId.value = null
                        requestedLiveChannelId.value = null
                        focusFirstLiveChannel.value = true
                        true
                    } else {
                        false
                    }
                    else -> false
                }
            }
            .focusRequester(categoryFocusRequesters[categoryIndex])
            .onFocusChanged { isFocused = it.isFocused }
            .clickable {
                // A live click selects this category with no channel and clears the first-channel
                // flag, the opposite of what the Right key sets.
                if (isLive) {
                    requestedLiveCategoryId.value = shelf.id
                    requestedLiveChannelId.value = null
                    focusFirstLiveChannel.value = false
                }
                // Runs on every click, live or not, after any live state is set.
                onCategory(shelf.id)
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        TvText(
            shelf.name.uppercase(Locale.ROOT),
            Modifier
                .fillMaxWidth()
                .then(
                    // Scroll the label only for the focused or selected row
                    if (!isMobileApp && !isFocused && !isSelected) {
                        // On mobile the label always scrolls, because skipping the marquee
                        // requires !isMobileApp.
                        Modifier
                    } else {
                        // Int.MAX_VALUE iterations keep the label scrolling while the row stays
                        // focused or selected.
                        Modifier.basicMarquee(iterations = Int.MAX_VALUE)
                    }
                ),
            if (isEmphasized) Color(0xFF071426) else Color.White,
            11,
            FontWeight.SemiBold,
            1,
        )
    }
}
