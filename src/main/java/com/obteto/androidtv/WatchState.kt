/*
 * Watch states; label is the badge text, empty when the state is unseen.
 */
package com.obteto.androidtv

/** Estado de visionado. */
enum class WatchState(val label: String) {
    UNSEEN(""),
    IN_PROGRESS("Seguir viendo"),
    WATCHED("Visto"),
}
