/*
 * Calls onLoadMore whenever an emitted index reaches entries.size - 8; with 30 entries, index 22
 * or above triggers it.
 */
package com.obteto.androidtv

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogScreenLoadMoreCollector<T>(
    private val entries: List<Entry>,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= entries.size - 8) onLoadMore()
    }
}
