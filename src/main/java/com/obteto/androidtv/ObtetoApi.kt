/*
 * ObtetoApi sends JSON requests to the portal backend over HTTPS and caches catalog and metadata
 * responses per session and path. Catalog and metadata calls check their cache first, fetch
 * through request, and store the result only if the shared token still matches the session the
 * call was made for. Recent-list metadata fetches with a session are shared through lazy Deferreds
 * keyed by session, path and cache generation, and their payloads are also saved as snapshots in
 * the SharedPreferences given to useRecentCatalogSnapshots. request wraps every call in
 * playbackControls.run, refuses play while a recording or download is active, and clears all
 * caches on 401 or 403. requestNow does the HTTP work with per-endpoint timeouts, size limits and
 * retries for GET.
 */
package com.obteto.androidtv

import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object ObtetoApi {
    @Volatile
    var token: String? = null
    private val playbackControls = PlaybackControlQueue()
    private val metadataCache = DetailMetadataCache()
    private val catalogCache = VodCatalogCache()
    /**
     * Null until useRecentCatalogSnapshots is called, and while null, snapshots are neither stored
     * nor restored; it is read and written only under the metadataCache lock.
     */
    private var recentCatalogSnapshots: SharedPreferences? = null
    /**
     * Key for in-flight recent-list fetches; because generation is part of the key, a caller that
     * read a different generation never joins an older fetch.
     */
    private data class RecentRequest(
        val session: String,
        val path: String,
        val generation: Long
    )

    /**
     * SupervisorJob keeps one failed shared fetch from cancelling the scope or the other fetches.
     * A caller cancelled while awaiting stops waiting, but the shared fetch keeps running.
     */
    private val recentScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guarded by synchronizing on the map itself; each entry is removed when its Deferred
     * completes.
     */
    private val recentRequests = mutableMapOf<RecentRequest, Deferred<JSONObject>>()

    suspend fun catalog(path: String, session: String?): JSONObject {
        /**
         * A hit is parsed into a new JSONObject, so callers can change the result without touching
         * the cached string.
         */
        catalogCache.get(session, path, System.currentTimeMillis())?.let {
            return JSONObject(it)
        }
        /**
         * Captured before the network call so put receives the generation that was current when
         * the fetch began.
         */
        val generation = catalogCache.generation()
        return request(path, sessionToken = session).also {
            // If the token changed while the request was in flight, the response belongs to
            // another session and is not cached.
            if (token == session) {
                catalogCache.put(
                    session,
                    path,
                    it.toString(),
                    System.currentTimeMillis(),
                    generation
                )
            }
        }
    }

    suspend fun metadata(
        path: String,
        session: String?,
        refresh: Boolean = false
    ): JSONObject {
        // With refresh set, a cached value is skipped and a fresh fetch follows.
        metadataCache.get(session, path, System.currentTimeMillis())?.let {
            if (!refresh) return JSONObject(it)
        }
        val generation = metadataCache.generation()
        // Without a session, or for non-recent paths, each caller runs its own fetch.
        if (session == null || !PortalReleases.isRecentPath(path)) {
            return loadMetadata(path, session, generation)
        }
        val request = RecentRequest(session, path, generation)
        val shared = synchronized(recentRequests) {
            // Checked again under the lock, since a shared fetch may have filled the cache after
            // the first check.
            if (!refresh) {
                metadataCache.get(session, path, System.currentTimeMillis())?.let {
                    return JSONObject(it)
                }
            }
            // LAZY start keeps the job from running until await, so the Deferred is in the map
            // before it can complete and its completion handler runs.
            recentRequests[request] ?: recentScope.async(start = CoroutineStart.LAZY) {
                loadMetadata(path, session, generation)
            }.also { deferred ->
                recentRequests[request] = deferred
                deferred.invokeOnCompletion {
                    synchronized(recentRequests) {
                        // The identity check makes the handler remove only its own entry, never a
                        // later Deferred stored under the same key.
                        if (recentRequests[request] === deferred) recentRequests.remove(request)
                    }
                }
            }
        }
        // The first await starts the lazy job; a failure is thrown to every caller awaiting it.
        return shared.await()
    }

    fun useRecentCatalogSnapshots(preferences: SharedPreferences) {
        // Uses the same lock as the snapshot reads and writes, so swapping preferences never
        // interleaves with them.
        synchronized(metadataCache) { recentCatalogSnapshots = preferences }
    }

    fun recentCatalogSnapshot(path: String, session: String): JSONObject? {
        if (!PortalReleases.isRecentPath(path)) return null
        val serialized = synchronized(metadataCache) {
            // This return leaves the whole function with null from inside the synchronized lambda.
            if (token != session) return null
            val now = System.currentTimeMillis()
            // The in-memory snapshot is tried first; otherwise the stored string is restored with
            // a scope built from the portal address and the session.
            metadataCache.recentSnapshot(session, path, now)
                ?: recentCatalogSnapshots?.getString(path, null)?.let {
                    RecentCatalogSnapshot.restore("https://media-portal.example\n$session", now, it)
                }
        }
        // A snapshot that is not valid JSON yields null instead of throwing.
        return serialized?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    private suspend fun loadMetadata(
        path: String,
        session: String?,
        generation: Long
    ): JSONObject {
        val payload = request(path, sessionToken = session)
        synchronized(metadataCache) {
            // The result is not cached if the session changed or the generation differs from the
            // one captured before the fetch; the payload is still returned to the caller.
            if (token != session || metadataCache.generation() != generation) {
                return@synchronized
            }
            val now = System.currentTimeMillis()
            val serialized = payload.toString()
            metadataCache.put(session, path, serialized, now, generation)
            // Persist only recent-list payloads that carry an items array.
            if (
                session != null &&
                PortalReleases.isRecentPath(path) &&
                payload.optJSONArray("items") != null
            ) {
                val snapshot = RecentCatalogSnapshot.encode(
                    "https://media-portal.example\n$session",
                    now,
                    serialized
                )
                recentCatalogSnapshots?.let { preferences ->
                    val editor = preferences.edit()
                    // A null encoding removes any snapshot already stored for the path, so a stale
                    // one is not left behind.
                    if (snapshot == null) {
                        editor.remove(path)
                    } else {
                        editor.putString(path, snapshot)
                    }
                    // apply writes in the background, so the lock is not held for disk I/O.
                    editor.apply()
                }
            }
        }
        return payload
    }

    /**
     * Clears both caches and every persisted snapshot; request calls it on 401 or 403.
     */
    fun invalidateCatalogViews() {
        catalogCache.clear()
        synchronized(metadataCache) {
            metadataCache.clear()
            recentCatalogSnapshots?.edit()?.clear()?.apply()
        }
    }

    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        sessionToken: String? = token,
        startup: Boolean = false
    ): JSONObject = playbackControls.run(path, method) {
        // Play is refused with 409 before any network work while a recording or download is
        // active.
        if (path == "/api/app/play") {
            if (TvRecordings.active) {
                throw ApiException(409, "Hay una grabación de TV en curso.")
            }
            if (ContentDownloads.active) {
                throw ApiException(409, "Hay una descarga en curso.")
            }
        }
        // The catalog cache is cleared before the refresh request is sent, so later catalog calls
        // fetch again.
        if (path == "/api/app/refresh-lists") {
            catalogCache.clear()
        }
        try {
            requestNow(path, method, body, sessionToken, startup)
        } catch (error: ApiException) {
            // An auth failure drops every cached view, since it may belong to a session that is no
            // longer valid.
            if (error.statusCode == 401 || error.statusCode == 403) {
                invalidateCatalogViews()
            }
            throw error
        }
    }

    private suspend fun requestNow(
        path: String,
        method: String,
        body: JSONObject?,
        sessionToken: String?,
        startup: Boolean
    ): JSONObject = withContext(Dispatchers.IO) {
        // Only POST play gets a recipient, and having one changes both the request body and how
        // the response is decoded.
        val directRecipient =
            if (path == "/api/app/play" && method == "POST") DirectPlayback.recipient() else null
        // Add only the per-request ephemeral key. Mutating the caller's object
        // would leak it into the generic retry loop or a reused request body.
        val requestBody = directRecipient
            ?.let { recipient ->
                JSONObject(body?.toString() ?: "{}").put("directPlayback", recipient)
            }
            ?: body
        // For example, a normal GET gets 3 attempts, while a startup GET or any POST gets 1.
        val attempts = if (method == "GET" && !startup) 3 else 1
        var lastFailure: Exception? = null
        repeat(attempts) { attempt ->
            val connection = (URL("https://media-portal.example$path").openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = method
                // keepalive and stop use 5 s to connect and 8 s to read; startup calls use 6 s and
                // 8 s; all others use 15 s and 60 s.
                val brief = setOf(
                    "/api/app/playback/keepalive",
                    "/api/app/playback/stop"
                ).contains(path)
                connection.connectTimeout =
                    if (brief) 5_000 else if (startup) 6_000 else 15_000
                connection.readTimeout = if (!brief && !startup) 60_000 else 8_000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "Uni")
                connection.setRequestProperty("X-App-Platform", "android")
                connection.setRequestProperty("X-App-Version", APP_VERSION)
                sessionToken?.let {
                    connection.setRequestProperty("Authorization", "Bearer $it")
                }
                requestBody?.let {
                    connection.doOutput = true
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8"
                    )
                    connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                        writer.write(it.toString())
                    }
                }
                val status = connection.responseCode
                // Error bodies are read under the smaller MAX_ERROR_BYTES limit; a null
                // errorStream yields an empty string.
                val payloadLimit = if (status in 200..299) {
                    NetworkSafety.MAX_JSON_BYTES
                } else {
                    NetworkSafety.MAX_ERROR_BYTES
                }
                val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { input -> NetworkSafety.readText(input, payloadLimit) }
                    .orEmpty()
                // A body that does not parse becomes an empty object, so a 2xx reply that is not
                // JSON returns {}.
                val payload = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                if (status !in 200..299) {
                    // A 5xx on play gets a fixed message; otherwise the backend's "error" field is
                    // used, or "Error HTTP <status>" if it is blank.
                    val backendMessage = if (
                        path == "/api/app/play" && status >= 500
                    ) {
                        "El servidor ha fallado. Cambie de canal y pruebe de nuevo."
                    } else {
                        payload.optString("error").ifBlank { "Error HTTP $status" }
                    }
                    throw ApiException(status, clientErrorMessage(backendMessage, status))
                }
                // return@withContext ends the retry loop. If the recipient cannot decode the
                // response, the error becomes a 502.
                return@withContext directRecipient
                    ?.let { recipient ->
                        try {
                            DirectPlayback.decode(payload, recipient)
                        } catch (error: Exception) {
                            throw ApiException(
                                502,
                                "No se pudo abrir la reproducción segura. Comprueba la versión del panel."
                            )
                        }
                    }
                    ?: payload
            } catch (error: Exception) {
                // Cancellation is rethrown so it is never recorded or retried as a failure.
                if (error is CancellationException) throw error
                // Network errors on play become a 503 with the same fixed message the 5xx case
                // uses.
                if (path == "/api/app/play" && error is java.io.IOException) {
                    throw ApiException(
                        503,
                        "El servidor ha fallado. Cambie de canal y pruebe de nuevo."
                    )
                }
                lastFailure = error
                // Only GET requests are retried.
                if (method != "GET") throw error
                // For example, a GET getting 503 on attempt 0 waits 250 ms plus jitter of 0–199
                // ms, then 500 ms plus jitter, and the third failure is thrown. A 404 is thrown at
                // once.
                val transient = error is java.io.IOException ||
                    (error is ApiException && error.statusCode in setOf(500, 502, 503, 504))
                if (!transient || attempt == attempts - 1) throw error
            } finally {
                connection.disconnect()
            }
            // Linear backoff with a small random jitter.
            delay((attempt + 1) * 250L + Random.nextLong(0L, 200L))
        }
        throw lastFailure ?: java.io.IOException("No se pudo completar la solicitud.")
    }

    suspend fun list(path: String, key: String): List<JSONObject> {
        // A missing or non-array key gives an empty list, and elements that are not objects are
        // dropped.
        val array = request(path).optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).mapNotNull(array::optJSONObject)
    }

    /**
     * Calls requestNow directly, so request's play checks and its 401 or 403 cache clearing do not
     * apply here.
     */
    suspend fun stopIfUnused(ticket: String, session: String?, unused: () -> Boolean) {
        playbackControls.run("/api/app/playback/stop", "POST") {
            // Checked inside the control queue, after earlier queued requests.
            if (unused()) {
                requestNow(
                    "/api/app/playback/stop",
                    "POST",
                    JSONObject().put("ticket", ticket),
                    session,
                    startup = false
                )
            }
        }
    }

    suspend fun requestRecording(channel: String, session: String): JSONObject {
        // Pause foreground playback before queuing the recording request.
        PlaybackStops.pauseForRecording(session)
        // Only downloads are checked here, not TvRecordings. startup=true gives short timeouts and
        // a single attempt.
        return playbackControls.run("/api/app/play", "POST") {
            if (ContentDownloads.active) {
                throw ContentDownloadFailure("Hay una descarga en curso.")
            }
            requestNow(
                "/api/app/play",
                "POST",
                JSONObject().put("kind", "live").put("id", channel),
                session,
                startup = true
            )
        }
    }

    suspend fun requestContentDownload(request: ContentDownloadRequest): JSONObject =
        playbackControls.run("/api/app/play", "POST") {
            // Session, recordings and playback may have changed while this
            // request waited in the control queue.
            if (token != request.session) {
                throw ContentDownloadFailure("La sesión ha cambiado.")
            }
            if (TvRecordings.active) {
                throw ContentDownloadFailure("Hay una grabación de TV en curso.")
            }
            if (PlaybackStops.hasActivePlayback()) {
                throw ContentDownloadFailure("Cierra la reproducción para iniciar la descarga.")
            }
            val body = JSONObject()
                .put("kind", request.target.kind)
                .put("id", request.target.id)
            // seriesId is sent only when it is not empty.
            if (request.target.seriesId.isNotEmpty()) {
                body.put("seriesId", request.target.seriesId)
            }
            requestNow("/api/app/play", "POST", body, request.session, startup = true)
        }

    suspend fun renewContentDownload(ticket: String, session: String) {
        // Checked before the request; keepalive uses the brief timeouts and, being a POST, gets
        // one attempt.
        if (token != session) {
            throw ContentDownloadFailure("La sesión ha cambiado.")
        }
        request(
            "/api/app/playback/keepalive",
            "POST",
            JSONObject().put("ticket", ticket),
            session,
        )
    }

    suspend fun finishContentDownload(ticket: String, session: String?) {
        // Stop failures are ignored.
        runCatching {
            // Passing { true } makes the stop request always go out once its turn in the queue
            // comes.
            stopIfUnused(ticket, session) { true }
        }
    }
}
