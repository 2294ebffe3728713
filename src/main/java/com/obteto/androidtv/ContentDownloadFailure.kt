/*
 * An IOException whose message doubles as user-facing text for clientFailureMessage.
 */
package com.obteto.androidtv

import java.io.IOException

internal class ContentDownloadFailure(override val clientMessage: String) :
    IOException(clientMessage),
    ClientVisibleFailure
