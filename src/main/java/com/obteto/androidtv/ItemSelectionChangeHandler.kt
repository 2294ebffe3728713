/*
 * Writes one item's selection toggle back into the draft selection under its kind.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState

internal class ItemSelectionChangeHandler(
    private val kind: String,
    private val item: ParentalItem,
    private val draft: MutableState<ParentalSelection>
) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {
        // Each toggle starts from the current draft value, so successive toggles add up.
        draft.value = draft.value.withItem(kind, item.id, selected)
    }
}
