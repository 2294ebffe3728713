/*
 * An exception carrying a status code, exposing a clientMessage built from the message and status
 * code.
 */
package com.obteto.androidtv

internal class ApiException(
    val statusCode: Int,
    message: String
) : IllegalStateException(message), ClientVisibleFailure {
    override val clientMessage: String = clientErrorMessage(message, statusCode)
}
