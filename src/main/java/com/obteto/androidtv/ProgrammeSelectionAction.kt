package com.obteto.androidtv

internal class ProgrammeSelectionAction(
    private val startsAt: Long,
    private val onProgrammeSelected: (Programme) -> Unit,
    private val programme: Programme
) : () -> Unit {
    override fun invoke() {
        // Only programmes that have not started yet can be selected.
        if (startsAt > System.currentTimeMillis()) {
            onProgrammeSelected(programme)
        }
    }
}
