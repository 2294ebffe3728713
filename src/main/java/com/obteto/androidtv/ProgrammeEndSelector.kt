/*
 * Selector that returns a programme's end string exactly as stored.
 */
package com.obteto.androidtv

internal object ProgrammeEndSelector : (Programme) -> String {
    override fun invoke(programme: Programme): String = programme.end
}
