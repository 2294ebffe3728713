/*
 * Key-event predicate answering false for every event, whatever its key.
 */
package com.obteto.androidtv

import androidx.compose.ui.input.key.KeyEvent

internal object CatalogSearchFieldKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = false
}
