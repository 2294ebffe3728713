/*
 * Suspending identity function that returns its Boolean argument unchanged.
 */
package com.obteto.androidtv

internal suspend fun passThrough(value: Boolean): Boolean {
    return value
}
