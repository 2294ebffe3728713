/*
 * Returns a session token paired with the account's user JSON. A stored token is first validated
 * through /api/app/me. If there is no token, or it is rejected with 401 and credentials exist, it
 * logs in again through /api/app/login. A result without a username is refused.
 */
package com.obteto.androidtv

import org.json.JSONObject

internal suspend fun resolveSavedSession(
    storedToken: String?,
    credentials: SavedCredentials?
): Pair<String, JSONObject> {
    val validatedSession = storedToken?.let { token ->
        try {
            val payload = ObtetoApi.request("/api/app/me", sessionToken = token, startup = true)
            val user = payload.optJSONObject("user")
                ?: error("El servidor no devolvió los datos de la cuenta.")
            token to user
        } catch (error: ApiException) {
            // Only a 401 with saved credentials falls back to login; any other API error, or a 401
            // without credentials, propagates.
            if (error.statusCode != 401 || credentials == null) throw error
            null
        }
    }
    val (token, user) = validatedSession ?: run {
        val activeCredentials = credentials ?: error("Inicia sesión de nuevo.")
        val payload = JSONObject()
            .put("username", activeCredentials.username)
            .put("password", activeCredentials.password)
        val loginPayload = ObtetoApi.request("/api/app/login", "POST", payload, null, true)
        val refreshedToken = loginPayload.optString("token").takeIf { it.isNotBlank() }
            ?: error("El servidor no devolvió una sesión válida.")
        val refreshedUser = loginPayload.optJSONObject("user")
            ?: JSONObject().put("username", activeCredentials.username)
        refreshedToken to refreshedUser
    }
    if (user.optString("username").isBlank()) {
        error("No se pudo identificar la cuenta.")
    }
    return token to user
}
