/*
 * Key filter that never consumes an event, returning false for every key.
 */
package com.obteto.androidtv

import androidx.compose.ui.input.key.KeyEvent

internal object CatalogListItemKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        return false
    }
}
