/*
 * Screens error text before users see it: messages that mention addresses, hosts, file paths,
 * error codes, exception names or credentials are replaced by a generic Spanish message chosen by
 * HTTP status.
 */
package com.obteto.androidtv

internal const val CLIENT_CONNECTION_LIMIT_MESSAGE =
    "Has alcanzado el límite de reproducciones simultáneas. " +
        "Detén la reproducción en otro dispositivo e inténtalo de nuevo."

/**
 * The host-name branch matches any dotted word ending in two or more letters, so plain text like
 * report.pdf also counts as sensitive.
 */
private val privateNetworkDetails = Regex(
    "(?i)(?:" +
        "\\b(?:https?|ftp|file|content|rtsp|universof)://|" +
        "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b|" +
        "(?:[0-9a-f]{0,4}:){2,}[0-9a-f:]*|" +
        "\\b(?:[a-z0-9_-]+\\.)+[a-z]{2,63}\\b|" +
        "\\blocalhost\\b|" +
        "[a-z]:[\\\\/]|" +
        "(?:^|\\s)/(?:home|etc|var|data|storage|sdcard|tmp)/|" +
        "\\b(?:E?CONN(?:REFUSED|RESET)|ENOTFOUND|EAI_AGAIN|ETIMEDOUT|ERR_[A-Z_]+)\\b|" +
        "\\b(?:UnknownHost|SocketTimeout|SSLHandshake|Connect|FileNotFound|IO)Exception\\b|" +
        "\\b(?:api[_ -]?key|authorization|bearer)\\s*[:=]" +
        ")"
)

internal fun clientErrorMessage(message: String, status: Int): String {
    val sensitive = message.contains(Regex("""\bxui(?:[\s_-]*one)?\b""", RegexOption.IGNORE_CASE)) ||
        message.contains(privateNetworkDetails)
    if (!sensitive) return message
    return when (status) {
        401, 403 -> "La cuenta no está disponible. Vuelve a iniciar sesión."
        404 -> "El contenido solicitado no está disponible."
        409 -> CLIENT_CONNECTION_LIMIT_MESSAGE
        429 -> "Espera unos minutos antes de volver a intentarlo."
        else -> "No se pudo completar la solicitud en el servidor. Inténtalo de nuevo."
    }
}

/**
 * Only a ClientVisibleFailure with non-blank text supplies the message; anything else uses the
 * fallback, and status 0 makes sensitive text get the generic message.
 */
internal fun clientFailureMessage(failure: Throwable, fallback: String): String {
    val message = (failure as? ClientVisibleFailure)?.clientMessage
        ?.takeUnless(String::isBlank) ?: fallback
    return clientErrorMessage(message, status = 0)
}
