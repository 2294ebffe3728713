/*
 * Click action that flips one season's membership in the expanded set, removing it when it was
 * expanded and adding it otherwise.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState

internal class SeasonToggleAction(
    private val expanded: Boolean,
    private val season: String,
    private val expandedSeasons: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        expandedSeasons.value =
            if (expanded) expandedSeasons.value - season else expandedSeasons.value + season
    }
}
