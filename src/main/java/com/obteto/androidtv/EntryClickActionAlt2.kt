package com.obteto.androidtv

/**
 * Binds one entry at construction; each invoke passes that same Entry to onEntry.
 */
internal class EntryClickActionAlt2(
    private val onEntry: (Entry) -> Unit,
    private val entry: Entry
) : () -> Unit {
    override fun invoke() {
        onEntry(entry)
    }
}
