package com.obteto.androidtv

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Invalidates the previous session token on the server; failures are ignored. */
internal suspend fun CoroutineScope.logoutPreviousSession(previousToken: String) {
    // runCatching also catches CancellationException, so cancellation is not rethrown here.
    runCatching { ObtetoApi.request("/api/app/logout", method = "POST", body = JSONObject(), sessionToken = previousToken) }
}
