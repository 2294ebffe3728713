/*
 * A failure that carries user-facing text; clientFailureMessage falls back when it is null or
 * blank.
 */
package com.obteto.androidtv

internal interface ClientVisibleFailure {
    val clientMessage: String?
}
