/*
 * Selector that returns a programme's start string exactly as stored.
 */
package com.obteto.androidtv

internal object ProgrammeStartSelector : (Programme) -> String {
    override fun invoke(programme: Programme): String = programme.start
}
