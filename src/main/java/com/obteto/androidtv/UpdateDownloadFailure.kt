/*
 * Wraps a download I/O failure with a Spanish client message chosen by step code; any step other
 * than D1 and D2 gets the D3 check message.
 */
package com.obteto.androidtv

import java.io.IOException

class UpdateDownloadFailure(
    private val step: String,
    cause: Throwable,
) : IOException(cause), ClientVisibleFailure {
    override val clientMessage = when (step) {
        "D1" -> "No se pudo conectar con la descarga. Reintenta (D1)."
        "D2" -> "No se pudo guardar la actualización. Comprueba el espacio y reintenta (D2)."
        else -> "No se pudo comprobar la actualización descargada. Reintenta (D3)."
    }
}
