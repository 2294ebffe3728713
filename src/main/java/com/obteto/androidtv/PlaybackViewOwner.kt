package com.obteto.androidtv

/**
 * The views a player may draw on, the last attached one being its target. Detaching the target
 * hands the player back to the view attached before it; [onChange] receives every change.
 */
internal class PlaybackViewOwner<V : Any>(private val onChange: (old: V?, new: V?) -> Unit) {
    private val views = mutableListOf<V>()

    fun attach(view: V) {
        val old = views.lastOrNull()
        if (old === view) return
        views.remove(view)
        views.add(view)
        onChange(old, view)
    }

    fun detach(view: V) {
        val wasTarget = views.lastOrNull() === view
        if (!views.remove(view) || !wasTarget) return
        onChange(view, views.lastOrNull())
    }

    fun clear() {
        val old = views.lastOrNull()
        views.clear()
        if (old != null) onChange(old, null)
    }
}
