/*
 * Joins an HTTPS API origin and an update grant path into a browser download URL. A malformed base
 * throws URISyntaxException. A base with credentials, a query, a fragment or a path, or a path
 * that doesn't match the grant pattern, throws IllegalArgumentException.
 */
package com.obteto.androidtv

import java.net.URI
import java.net.URISyntaxException
import kotlin.text.Regex

internal object BrowserUpdatePolicy {
    private val grantPath = Regex("^/api/app/update/download/[A-Za-z0-9_-]{43}$")

    /**
     * Resolves only an update download grant path under the HTTPS API origin.
     */
    @Throws(URISyntaxException::class)
    fun downloadUrl(apiBase: String, path: String): String {
        val origin = URI(apiBase)
        if (origin.scheme != "https" || origin.host.isNullOrBlank() || origin.rawUserInfo != null ||
            origin.rawQuery != null || origin.rawFragment != null || origin.rawPath.orEmpty() !in setOf("", "/")
        ) throw IllegalArgumentException("El servidor de actualizaciones no es válido.")
        require(path.matches(grantPath)) { "El enlace temporal de actualización no es válido." }
        // Trimming trailing slashes keeps a single separator, since the grant path already begins
        // with a slash.
        return apiBase.trimEnd('/') + path
    }
}
