/*
 * Focuses the first section nav item under remote input; the list must be non-empty.
 */
package com.obteto.androidtv

import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusFirstNavItem(isRemoteInput: Boolean, sectionNavFocus: List<FocusRequester>) {
    if (isRemoteInput) sectionNavFocus[0].requestFocus()
}
