/*
 * Adapts a per-entry span function to the index-based form a lazy grid span lambda uses, passing
 * the span scope through unchanged.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class CatalogGridItemSpans(
    private val span: (LazyGridItemSpanScope, Entry) -> GridItemSpan,
    private val items: List<Entry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
