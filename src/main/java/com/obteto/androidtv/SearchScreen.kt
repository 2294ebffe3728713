package com.obteto.androidtv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Search: a field for a name and the matching channels, movies and series in a grid of posters.
 * The field takes focus as the screen opens; Down from it goes to the first result. ObtetoApp
 * runs the search (onSearch) and opens a result (onEntry).
 */
@Composable
internal fun SearchScreen(
    isMobileApp: Boolean,
    query: String,
    results: List<Entry>,
    loading: Boolean,
    error: String,
    onSearch: (String) -> Unit,
    onEntry: (Entry) -> Unit,
    onBack: () -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val searchFocus = remember { FocusRequester() }
    val resultsFocus = remember { FocusRequester() }
    val gridState = rememberLazyGridState()
    val editingSearch = remember { mutableStateOf(false) }
    val pendingListFocus = remember { mutableStateOf(false) }
    val pendingSearchFocus = remember { mutableStateOf(true) }
    val cell = remember(results, onEntry) { SearchEntryGridItem(results, onEntry) }

    BackHandler(onBack = onBack)
    LaunchedEffect(pendingSearchFocus.value) {
        if (!pendingSearchFocus.value) return@LaunchedEffect
        withFrameNanos { }
        searchFocus.requestFocus()
        pendingSearchFocus.value = false
    }
    // Down from the field: the first result takes focus once the search ends (none: focus stays).
    LaunchedEffect(pendingListFocus.value, loading, results) {
        if (!pendingListFocus.value || loading) return@LaunchedEffect
        if (results.isNotEmpty()) {
            gridState.scrollToItem(0)
            withFrameNanos { }
            resultsFocus.requestFocus()
        }
        pendingListFocus.value = false
    }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF050B15)).padding(if (isMobileApp) 12.dp else 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ActionButton("Inicio", onBack)
            TvText("Buscar", fontSize = if (isMobileApp) 20 else 24, fontWeight = FontWeight.Bold)
        }
        TvInput(
            value = query,
            onValueChange = onSearch,
            hint = "Nombre de un canal, una película o una serie",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocus)
                .onFocusChanged(remember { SearchFocusChangeHandler(editingSearch) })
                .onPreviewKeyEvent(
                    remember(keyboard) { SearchKeyDownHandler(keyboard, editingSearch, pendingListFocus, pendingSearchFocus) },
                ),
            imeAction = ImeAction.Search,
            onSubmit = { keyboard?.hide() },
        )
        when {
            query.isBlank() -> TvText("Escribe para buscar en los canales, las películas y las series.", color = Muted)
            loading -> TvText("Buscando…", color = Muted)
            error.isNotBlank() -> TvText(error, color = Color(0xFFFF9AA8), fontSize = 15)
            results.isEmpty() -> TvText("No hay resultados para «${query.trim()}».", color = Muted)
            else -> LazyVerticalGrid(
                GridCells.Fixed(if (isMobileApp) 3 else 6),
                Modifier.fillMaxSize().focusRequester(resultsFocus),
                gridState,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(
                    count = results.size,
                    key = SearchScreenItemKey(::entryKey, results),
                    span = SearchScreenItemSpan({ _, _ -> GridItemSpan(1) }, results),
                    contentType = SearchScreenContentType(NullContentType, results),
                ) { index -> with(cell) { Content(index) } }
            }
        }
    }
}
