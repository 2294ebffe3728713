/*
 * Draws one lazy-list row as a button for a section, labelled with its name and how much of it the
 * draft selects. Pressing the button opens that section with a fresh search.
 */
package com.obteto.androidtv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable fun LazyItemScope.ParentalSectionButton(
    index: Int,
    sectionKeys: List<String>,
    labels: Map<String, String>,
    draft: MutableState<ParentalSelection>,
    section: MutableState<String?>,
    query: MutableState<String>,
    page: MutableIntState,
    error: MutableState<String>,
    pendingSearchFocus: MutableState<Boolean>
) {
    val key = sectionKeys[index]
    val selected = draft.value.ids(key)
    val count = selected.size
    // A key in wholeSections shows the whole-section text whatever the count. Otherwise 1 id gives
    // "1 seleccionado" and 3 give "3 seleccionados".
    val state = when {
        key in draft.value.wholeSections -> "Toda la sección"
        else -> "$count " + (if (count == 1) "seleccionado" else "seleccionados")
    }
    // Keyed on the section key, so recompositions of this row reuse the action, and it is rebuilt
    // only when the row shows a different section.
    val openSection = remember(key) {
        ResetSearchAction(
            key = key,
            section = section,
            query = query,
            page = page,
            error = error,
            pendingSearchFocus = pendingSearchFocus
        )
    }

    ActionButton(
        "${labels[key]} · $state",
        openSection,
        modifier = Modifier.fillMaxWidth(),
        fontSize = 15
    )
}
