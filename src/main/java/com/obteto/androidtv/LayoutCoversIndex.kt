/*
 * Reports whether a lazy list has laid out a nonzero viewport and has an item at targetIndex.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListLayoutInfo

internal suspend fun layoutCoversIndex(info: LazyListLayoutInfo, targetIndex: Int): Boolean {
    return info.viewportSize.height > 0 &&
        info.totalItemsCount > targetIndex
}
