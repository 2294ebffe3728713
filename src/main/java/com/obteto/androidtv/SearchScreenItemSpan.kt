/*
 * Adapts an entry-based span function to the index-based form that lazy grids use, looking up the
 * entry at each index.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SearchScreenItemSpan(private val span: (LazyGridItemSpanScope, Entry) -> GridItemSpan, private val items: List<Entry>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
