/*
 * Draws one category row of a lazy category list and wires up its focus, key and click behaviour.
 * The row is taken by index from items and then located in categories by id. That position picks
 * the row's focus requester and is passed to CatalogCategoryKeyHandler. Key presses go to
 * CatalogCategoryKeyHandler and clicks go to CatalogSelectCategoryAction. Both receive the same
 * three live-request MutableStates, so the two input paths read and write shared state.
 */
package com.obteto.androidtv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

internal class CatalogCategoryRowContent(
    private val items: List<Shelf>,
    private val categories: List<Shelf>,
    private val selectedCategory: String,
    private val isMobileApp: Boolean,
    private val isEpisodes: Boolean,
    private val categoryRowHeight: Dp,
    private val isLive: Boolean,
    private val entries: List<Entry>,
    private val vodGridState: LazyGridState,
    private val posterFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val categoryListState: LazyListState,
    private val onCategory: (String) -> Unit,
    private val homeFocusRequester: FocusRequester,
    private val searchFocusRequester: FocusRequester,
    private val requestedLiveCategoryIdState: MutableState<String?>,
    private val requestedLiveChannelIdState: MutableState<String?>,
    private val focusFirstLiveChannelState: MutableState<Boolean>,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Position of this row within categories, matched by id. Items and categories must share
        // ids so that this value points at the row's own slot in categoryFocusRequesters and in
        // the key handler.
        val categoryIndex = categories.indexOfFirst { category -> category.id == item.id }
        // Per-row focus flag, set by onFocusChanged, which drives the border, fill, text colour
        // and marquee.
        var categoryFocused by remember { mutableStateOf(false) }
        val category = item
        val selected = category.id == selectedCategory
        // Focused but not selected rows get the highlight fill on TV layouts
        val highlighted = !isMobileApp && !isEpisodes && categoryFocused && !selected
        // Clip comes before background so the fill follows the rounded corners. Padding comes last
        // so it insets only the text, leaving the border and the click area at full size.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(categoryRowHeight)
                .clip(RoundedCornerShape(10.dp))
                .background(categoryRowFill(selected, highlighted))
                .border(if (categoryFocused || selected) 2.dp else 1.dp, if (categoryFocused || selected) FocusGreen else Line, RoundedCornerShape(10.dp))
                .onFocusChanged { focus -> categoryFocused = focus.isFocused }
                .onPreviewKeyEvent(
                    remember(categoryIndex, isLive, isMobileApp, isEpisodes, entries, vodGridState, posterFocusRequesters, navigationScope, categoryFocusRequesters, categories, categoryListState) {
                        // Rebuilt only when a listed key changes. homeFocusRequester,
                        // searchFocusRequester and the three MutableStates are not keys, so the
                        // instances captured when the handler was last built stay in use until
                        // then.
                        CatalogCategoryKeyHandler(categoryIndex, isLive, isMobileApp, homeFocusRequester, isEpisodes, searchFocusRequester, vodGridState, entries, categoryFocusRequesters, requestedLiveCategoryIdState, requestedLiveChannelIdState, focusFirstLiveChannelState, posterFocusRequesters, navigationScope, categories, categoryListState)
                    },
                )
                .focusRequester(categoryFocusRequesters[categoryIndex])
                .clickable(
                    onClick = remember(isLive, onCategory, category) {
                        // Remembered on category, isLive and onCategory so recomposition reuses
                        // the same click handler.
                        CatalogSelectCategoryAction(category, isLive, onCategory, requestedLiveCategoryIdState, requestedLiveChannelIdState, focusFirstLiveChannelState)
                    },
                )
                .padding(horizontal = 11.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Text turns dark whenever the selected or highlighted fill is shown. The marquee
            // scrolls endlessly on mobile, and on TV only while the row is focused or selected.
            TvText(
                text = category.name.uppercase(),
                fontSize = when {
                    // Branches are checked in order, so a mobile live row gets 10, not 12.
                    isMobileApp -> 10
                    isLive -> 12
                    else -> 11
                },
                fontWeight = FontWeight.SemiBold,
                color = if (selected || highlighted) Color(0xFF071426) else Color.White,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (isMobileApp || categoryFocused || selected) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier),
            )
        }
    }
}
