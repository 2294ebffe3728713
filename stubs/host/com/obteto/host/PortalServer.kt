/*
 * Stand-in for the portal API (https://media-portal.example) and the speed-test host
 * (https://speed.cloudflare.com), used by the start and tests; not part of the app.
 * This file: the HTTPS server, accounts, tokens, catalog, guide, profile, parental items, playback
 * tickets and update info, all from data/portal.json.
 */
package com.obteto.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.*
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.function.BiFunction
import javax.crypto.Cipher
import javax.crypto.spec.*
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

internal fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in pairs) put(k, v) }

internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

internal class Fail(val status: Int, message: String, val extra: JSONObject? = null) : Exception(message)

internal class PortalServer(private val home: File) : BiFunction<String, Array<Any?>, Any?> {
    class User(val json: JSONObject, val expiresAt: Long, var max: Int) {
        val name: String get() = json.getString("username")
    }

    class Ticket(val id: String, val user: String, val kind: String, val contentId: String, val format: String, val file: File?, var lastSeen: Long) {
        var keepalives = 0
        var stopped = false
        fun active(now: Long) = !stopped && now - lastSeen < 120_000L
    }

    val lock = Any()
    val random = SecureRandom()
    val dataFile = File(home, "data/portal.json")
    val tls = File(System.getProperty("portal.standin.tls") ?: File(home, "../../target/portal-tls").canonicalPath)
    val media = PortalMedia(File(System.getProperty("java.io.tmpdir"), "obteto-portal-media-v2"))
    lateinit var http: HttpsServer
    lateinit var pool: ExecutorService
    var users = mapOf<String, User>()
    var catalog = JSONObject()
    var guide = JSONObject()
    var update = JSONObject()
    var apk = ByteArray(0)
    var corruptUpdate = false
    val edits = mutableListOf<(JSONObject) -> Unit>()
    val tokens = HashMap<String, String>()
    val tickets = LinkedHashMap<String, Ticket>()
    val profiles = HashMap<String, JSONObject>()
    val grants = HashMap<String, Long>()
    val lastRefresh = HashMap<String, Long>()
    val failing = HashSet<String>()
    val liveDown = HashSet<String>()
    val broken = HashMap<String, String>()

    fun start() {
        val source = JSONObject(dataFile.readText())
        val zone = ZoneId.systemDefault()
        users = source.getJSONArray("users").objects().associate { u ->
            // A relative expiry lands at noon, local time, so the notice falls on the intended day.
            val expires = if (u.has("expiresInDays")) LocalDate.now(zone).plusDays(u.getLong("expiresInDays"))
                .atTime(12, 0).atZone(zone).toInstant().toEpochMilli() else Instant.parse(u.getString("expiresAt")).toEpochMilli()
            u.getString("username") to User(u, expires, u.optInt("maxConnections", 2))
        }
        val up = source.getJSONObject("update")
        publish(up.getString("version"), up.getInt("versionCode"), up.optBoolean("required"), up)
        catalog = source
        guide = makeGuide()
        media.prepare()
        // Listens where the JVM's hosts file (-Djdk.net.hosts.file, stubs/host/hosts) puts media-portal.example.
        val address = InetAddress.getByName("media-portal.example")
        val port = (System.getProperty("portal.standin.port") ?: "443").toInt()
        // One machine, one server per address: another checkout's tests need another loopback address in its hosts file.
        http = try { HttpsServer.create(InetSocketAddress(address, port), 64) } catch (e: java.net.BindException) {
            throw IllegalStateException("$address:$port is taken (another stand-in?); give this run another address in its hosts file", e)
        }
        http.httpsConfigurator = HttpsConfigurator(sslContext())
        pool = Executors.newCachedThreadPool { Thread(it, "portal-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun sslContext(): SSLContext {
        val store = File(tls, "server.p12")
        if (!store.isFile) {
            // The build makes it (generate-test-resources); a start outside Maven makes it here.
            val run = ProcessBuilder("sh", File(home, "tls.sh").path, tls.path).inheritIO().start()
            check(run.waitFor() == 0 && store.isFile) { "tls.sh failed" }
        }
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        // Conscrypt (Robolectric's) when present: the JDK's TLS server fails in a JVM where Robolectric
        // has put Conscrypt first (ConscryptMode ON), as the EC key factories are then Conscrypt's.
        val conscrypt = runCatching { Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance() as Provider }.getOrNull()
        return (conscrypt?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS", "SunJSSE"))
            .apply { init(managers.keyManagers, null, null) }
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
        PortalStandIn.unregister()
    }

    // ---- HTTP ----

    fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            when {
                ex.requestHeaders.getFirst("Host").orEmpty().startsWith("speed.cloudflare.com") -> speed(ex, path, q)
                path.startsWith("/api/app/stream/") -> media.stream(ex, this, path.removePrefix("/api/app/stream/"))
                path.startsWith("/api/app/poster/") -> poster(ex, path.removePrefix("/api/app/poster/"), q)
                path.startsWith("/api/app/update/download/") -> updateFile(ex, path.substringAfterLast('/'))
                path.startsWith("/api/app/") -> {
                    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val (status, reply) = try {
                        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }
                            .getOrElse { throw Fail(400, "La solicitud no es válida.") }
                        200 to api(ex, path.removePrefix("/api/app/"), q, body)
                    } catch (failure: Fail) {
                        failure.status to (failure.extra ?: JSONObject()).put("error", failure.message)
                    }
                    json(ex, status, reply)
                }
                else -> json(ex, 404, error("Ruta no encontrada."))
            }
        } catch (_: IOException) {
            // The client went away.
        } catch (error: Exception) {
            error.printStackTrace()
            runCatching { json(ex, 500, error("Error interno del servidor.")) }
        } finally {
            ex.close()
        }
    }

    fun error(message: String): JSONObject = obj("error" to message)

    fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    fun json(ex: HttpExchange, status: Int, body: JSONObject) = send(ex, status, "application/json; charset=utf-8", body.toString().toByteArray())

    fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    // ---- API ----

    fun api(ex: HttpExchange, route: String, q: Map<String, String>, body: JSONObject): JSONObject {
        val method = ex.requestMethod
        fun allow(vararg methods: String) { if (method !in methods) throw Fail(405, "Método no permitido.") }
        if (route == "login") return allow("POST").let { login(body) }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
        val user = synchronized(lock) { bearer?.let { tokens[it] }?.let { users[it] } }
            ?: throw Fail(401, "La sesión no es válida. Vuelve a iniciar sesión.")
        if (user.expiresAt <= System.currentTimeMillis()) throw Fail(403, "La cuenta ha caducado.")
        val parts = route.split('/')
        val verb = if (route in setOf("logout", "refresh-lists", "refresh-epg", "play", "playback/keepalive", "playback/stop")) "POST" else "GET"
        allow(verb, if (route == "profile") "PUT" else verb)
        return when {
            route == "me" -> obj("user" to userJson(user))
            route == "logout" -> synchronized(lock) { tokens.remove(bearer) }.let { obj("ok" to true) }
            route == "catalog" -> obj("categories" to categories("live"), "streams" to JSONArray(items("live").map {
                obj("id" to it.getString("id"), "name" to it.getString("name"), "categoryId" to it.getString("categoryId"),
                        "logoUrl" to "/api/app/poster/channel/${it.getString("id")}", "format" to it.optString("format", "hls"))
            }))
            route == "epg" -> synchronized(lock) { obj("programmes" to guide) }
            route == "refresh-lists" || route == "refresh-epg" -> refresh(route, user)
            route == "vod" -> vod(q)
            parts.size == 3 && parts[0] == "vod" -> details(parts[1], parts[2])
            parts.size == 3 && parts[0] == "series" && parts[2] == "episodes" -> episodesReply(parts[1])
            route == "play" -> play(user, body)
            route == "playback/keepalive" || route == "playback/stop" -> playback(user, route, body)
            route == "update" -> updateInfo(ex.requestHeaders.getFirst("X-App-Version"))
            route == "parental/items" -> parental(q)
            route == "profile" -> profile(user, if (method == "PUT") body else null)
            else -> throw Fail(404, "Ruta no encontrada.")
        }
    }

    fun login(body: JSONObject): JSONObject {
        val user = users[body.optString("username").trim()]
        val password = body.optString("password")
        if (user == null || password.isEmpty() || password != user.json.getString("password")) throw Fail(401, "Usuario o contraseña incorrectos.")
        if (user.expiresAt <= System.currentTimeMillis()) throw Fail(403, "La cuenta ha caducado.")
        val token = token(32)
        synchronized(lock) { tokens[token] = user.name }
        return obj("token" to token, "user" to userJson(user))
    }

    fun userJson(user: User): JSONObject {
        val notices = user.json.optJSONObject("expiryNotices") ?: JSONObject()
        return obj("username" to user.name, "displayName" to user.json.optString("displayName", user.name),
                "expiresAt" to Instant.ofEpochMilli(user.expiresAt).toString(), "maxConnections" to user.max,
                "expiryNotices" to obj("serverNow" to System.currentTimeMillis(), "days15" to notices.optBoolean("days15"),
                "days7" to notices.optBoolean("days7"), "hours48" to notices.optBoolean("hours48")))
    }

    fun refresh(route: String, user: User): JSONObject {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (now - (lastRefresh["${user.name}:$route"] ?: 0L) < 5_000L) throw Fail(429, "Espera unos segundos antes de volver a actualizar.")
            lastRefresh["${user.name}:$route"] = now
            // Lists: the data file is read again and the admin edits replayed on it, so changed data shows.
            if (route == "refresh-lists") catalog = JSONObject(dataFile.readText()).also { fresh -> edits.forEach { it(fresh) } }
            guide = makeGuide()
        }
        return obj("ok" to true, "refreshedAt" to Instant.ofEpochMilli(now).toString())
    }

    fun items(section: String): List<JSONObject> = synchronized(lock) {
        catalog.getJSONObject(section).getJSONArray(if (section == "live") "channels" else "items").objects()
    }

    fun categories(section: String): JSONArray = synchronized(lock) { catalog.getJSONObject(section).getJSONArray("categories") }

    fun find(section: String, id: String): JSONObject? = items(section).firstOrNull { it.getString("id") == id }

    /** Programmes from 12 h before to 36 h after now; slots are aligned, so a regenerated guide agrees. */
    fun makeGuide(): JSONObject {
        val out = JSONObject()
        val now = System.currentTimeMillis()
        for (channel in items("live")) {
            val shows = channel.optJSONArray("shows") ?: continue
            val slot = channel.optLong("slot", 30) * 60_000L
            val list = JSONArray()
            var t = (now - 12 * 3_600_000L) / slot * slot
            while (t < now + 36 * 3_600_000L) {
                val show = shows.getString(((t / slot) % shows.length()).toInt())
                list.put(obj("title" to show.substringBefore('|'), "description" to show.substringAfter('|', ""),
                        "start" to Instant.ofEpochMilli(t).toString(), "end" to Instant.ofEpochMilli(t + slot).toString()))
                t += slot
            }
            out.put(channel.getString("id"), list)
        }
        return out
    }

    fun fold(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    fun kindOf(section: String) = mapOf("movies" to "movie", "series" to "series")[section] ?: throw Fail(400, "Tipo de catálogo no válido.")

    fun summary(section: String, item: JSONObject): JSONObject {
        val kind = kindOf(section)
        val id = item.getString("id")
        return obj("id" to id, "name" to item.getString("name"), "kind" to kind, "categoryId" to item.getString("categoryId"),
                "posterUrl" to "/api/app/poster/$kind/$id", "rating" to item.optString("rating"), "year" to item.optInt("year"),
                "added" to item.optString("added"))
    }

    fun vod(q: Map<String, String>): JSONObject {
        val section = q["kind"].orEmpty().also { kindOf(it) }
        val category = q["categoryId"].orEmpty().ifEmpty { "all" }
        if (failed("recent:$section") && category == "recent" || failed("category:$section:$category")) {
            throw Fail(503, "El servidor no pudo cargar esta lista. Inténtalo de nuevo.")
        }
        val cats = categories(section)
        var list = when (category) {
            "all" -> items(section)
            "recent" -> items(section).sortedByDescending { it.optString("added") }.take(25)
            else -> if (cats.objects().none { it.getString("id") == category }) throw Fail(404, "La categoría no existe.")
            else items(section).filter { it.getString("categoryId") == category }
        }
        val needle = fold(q["q"].orEmpty().trim())
        list = list.filter { fold(it.getString("name")).contains(needle) }
        val sort = q["sort"].orEmpty().ifEmpty { if (category == "recent") "recent" else "name" }
        list = when (sort) {
            "recent" -> list.sortedByDescending { it.optString("added") }
            "za" -> list.sortedByDescending { fold(it.getString("name")) }
            "rating" -> list.sortedByDescending { it.optString("rating").toDoubleOrNull() ?: 0.0 }
            "year" -> list.sortedByDescending { it.optInt("year") }
            "name", "az" -> list.sortedBy { fold(it.getString("name")) }
            else -> throw Fail(400, "Orden no válido.")
        }
        val page = q["page"]?.toIntOrNull()?.takeIf { it >= 1 } ?: throw Fail(400, "Página no válida.")
        val shelves = JSONArray().put(obj("id" to "recent", "name" to "Recién añadidas"))
        for (i in 0 until cats.length()) shelves.put(cats.get(i))
        return obj("kind" to section, "categoryId" to category, "sort" to sort, "categories" to shelves,
                "items" to JSONArray(list.drop((page - 1) * 20).take(20).map { summary(section, it) }), "page" to page,
                "pageCount" to maxOf(1, (list.size + 19) / 20), "total" to list.size, "pageSize" to 20)
    }

    fun details(section: String, id: String): JSONObject {
        val item = find(section, id) ?: throw Fail(404, "El contenido solicitado no está disponible.")
        val kind = kindOf(section)
        val genre = categories(section).objects().firstOrNull { it.getString("id") == item.getString("categoryId") }?.getString("name") ?: "Drama"
        val plot = item.optString("plot").ifEmpty { "${item.getString("name")}: ${genre.lowercase()}, estreno de ${item.optInt("year")}." }
        val out = summary(section, item).put("plot", plot).put("description", plot).put("genre", genre)
            .put("score", item.optString("rating").toDoubleOrNull() ?: 0.0).put("backdropUrl", "/api/app/poster/$kind/$id?art=backdrop")
        return if (kind == "movie") out.put("duration", media.seconds)
        else out.put("seasons", item.getJSONArray("seasons").length()).put("episodeCount", episodes(id).size)
    }

    /** Laid out from the series' "seasons" (episodes per season); episode id = series id + season + 2-digit number. */
    fun episodes(seriesId: String): List<JSONObject> {
        val series = find("series", seriesId) ?: return emptyList()
        val seasons = series.getJSONArray("seasons")
        return (1..seasons.length()).flatMap { s ->
            (1..seasons.getInt(s - 1)).map { n ->
                val id = "$seriesId$s${n.toString().padStart(2, '0')}"
                obj("id" to id, "seriesId" to seriesId, "season" to s, "number" to n, "episode" to n, "title" to "Capítulo $n",
                        "name" to "Capítulo $n", "duration" to media.seconds,
                        "plot" to "Temporada $s, capítulo $n de ${series.getString("name")}.", "posterUrl" to "/api/app/poster/episode/$id")
            }
        }
    }

    fun episodesReply(seriesId: String): JSONObject {
        if (failed("episodes:$seriesId")) throw Fail(503, "No se pudieron cargar los capítulos. Inténtalo de nuevo.")
        if (find("series", seriesId) == null) throw Fail(404, "La serie no existe.")
        val list = episodes(seriesId)
        val seasons = list.groupBy { it.getInt("season") }.map { (s, eps) -> obj("season" to s, "episodes" to eps.size) }
        return obj("seriesId" to seriesId, "seasons" to JSONArray(seasons), "episodes" to JSONArray(list))
    }

    fun failed(flag: String) = synchronized(lock) { flag in failing }

    // ---- Playback ----

    fun activeCount(user: String): Int = System.currentTimeMillis().let { now ->
        synchronized(lock) { tickets.values.count { it.user == user && it.active(now) } }
    }

    fun play(user: User, body: JSONObject): JSONObject {
        val id = body.optString("id")
        val missing = Fail(404, "El contenido solicitado no está disponible.")
        val kind = body.optString("kind")
        val (format, file) = when (kind) {
            "live" -> (find("live", id) ?: throw Fail(404, "El canal no está disponible.")).optString("format", "hls") to null
            "movie" -> "file" to media.file((find("movies", id) ?: throw missing).optString("media"))
            "episode" -> body.optString("seriesId").let { seriesId ->
                if (episodes(seriesId).none { it.getString("id") == id }) throw missing
                "file" to media.file(find("series", seriesId)!!.optString("media"))
            }
            else -> throw Fail(400, "Tipo de contenido no válido.")
        }
        val recipient = body.optJSONObject("directPlayback")
        val key = recipient?.let {
            try {
                require(it.getInt("version") == 1 && Regex("[A-Za-z0-9_-]{32}").matches(it.getString("nonce")))
                (KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(it.getString("publicKey")))) as RSAPublicKey)
                    .also { key -> require(key.modulus.bitLength() >= 2048) }
            } catch (_: Exception) {
                throw Fail(400, "La solicitud de reproducción segura no es válida.")
            }
        }
        val now = System.currentTimeMillis()
        val ticket = synchronized(lock) {
            tickets.values.removeIf { !it.active(now) && now - it.lastSeen > 3_600_000L }
            if (activeCount(user.name) >= user.max) throw Fail(409, "Has alcanzado el límite de reproducciones simultáneas. " +
                "Detén la reproducción en otro dispositivo e inténtalo de nuevo.")
            Ticket(token(24), user.name, kind, id, format, file, now).also { tickets[it.id] = it }
        }
        // The ticket is also the last segment of the stream path (32 URL-safe characters).
        val path = "/api/app/stream/${ticket.id}"
        if (key == null) return obj("url" to path, "format" to format, "ticket" to ticket.id)
        val plain = obj("url" to "https://media-portal.example$path", "ticket" to ticket.id, "format" to format)
        // Sealed: RSA-OAEP (SHA-1, MGF1-SHA-1) wraps a fresh AES-256 key; AES-GCM seals the reply with the nonce as AAD.
        val aes = ByteArray(32).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.ENCRYPT_MODE, key, OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, iv))
        gcm.updateAAD("obteto-playback-v1:${recipient.getString("nonce")}".toByteArray())
        val b64 = Base64.getEncoder()
        return obj("encryptedPlayback" to obj("version" to 1, "nonce" to recipient.getString("nonce"),
                "key" to b64.encodeToString(rsa.doFinal(aes)), "iv" to b64.encodeToString(iv),
                "data" to b64.encodeToString(gcm.doFinal(plain.toString().toByteArray()))))
    }

    fun playback(user: User, route: String, body: JSONObject): JSONObject = synchronized(lock) {
        val now = System.currentTimeMillis()
        val ticket = tickets[body.optString("ticket")]?.takeIf { it.user == user.name } ?: throw Fail(404, "La reproducción no existe.")
        if (route.endsWith("stop")) ticket.stopped = true
        else {
            if (!ticket.active(now)) throw Fail(410, "La reproducción ha terminado.")
            ticket.keepalives++
            ticket.lastSeen = now
        }
        obj("ok" to true, "ticket" to ticket.id, "keepalives" to ticket.keepalives, "active" to ticket.active(now),
                "expiresAt" to Instant.ofEpochMilli(ticket.lastSeen + 120_000L).toString())
    }

    fun ticket(id: String): Ticket? = synchronized(lock) { tickets[id] }

    fun brokenMode(ticket: Ticket): String? = synchronized(lock) { broken["${ticket.kind}:${ticket.contentId}"] }

    // ---- Posters, update, parental, profile, speed test ----

    fun poster(ex: HttpExchange, rest: String, q: Map<String, String>) {
        val (kind, id) = rest.split('/').let { if (it.size == 2) it[0] to it[1] else "" to "" }
        val item = when (kind) {
            "channel" -> find("live", id)
            "movie" -> find("movies", id)
            "series" -> find("series", id)
            "episode" -> find("series", id.dropLast(3))?.takeIf { episodes(it.getString("id")).any { e -> e.getString("id") == id } }
            else -> null
        } ?: return json(ex, 404, error("Imagen no encontrada."))
        val color = item.optString("color").takeIf { it.length == 6 }?.toInt(16) ?: ("$kind:$id".hashCode() and 0x7f7f7f or 0x202020)
        val wide = q["art"] == "backdrop" || kind == "channel" || kind == "episode"
        ex.responseHeaders.set("Cache-Control", "max-age=3600")
        send(ex, 200, "image/png", PortalMedia.png(if (wide) 480 else 240, if (wide) 270 else 360, color))
    }

    fun publish(version: String, code: Int, required: Boolean, base: JSONObject = update) {
        apk = PortalMedia.apk(version, code)
        update = JSONObject(base.toString()).put("version", version).put("versionCode", code).put("required", required)
            .put("fileName", "App-$version-$code.apk").put("size", apk.size)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
    }

    fun newer(a: String, b: String): Boolean {
        val (x, y) = listOf(a, b).map { v -> v.split(Regex("\\D+")).mapNotNull { it.toIntOrNull() } }
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 } - y.getOrElse(it) { 0 } }.firstOrNull { it != 0 }?.let { it > 0 } ?: false
    }

    fun updateInfo(installed: String?): JSONObject = synchronized(lock) {
        val now = System.currentTimeMillis()
        val grant = token(32)
        grants.values.removeIf { it < now - 3_600_000L }
        grants[grant] = now + 15 * 60_000L
        val available = installed == null || newer(update.getString("version"), installed)
        JSONObject(update.toString()).put("available", available)
            .put("required", available && (update.optBoolean("required") || installed != null && newer(update.optString("minimumVersion", "0"), installed)))
            .put("download", "/api/app/update/download/$grant").put("expiresAt", now + 15 * 60_000L)
    }

    fun updateFile(ex: HttpExchange, grant: String) {
        val (expiry, bytes) = synchronized(lock) { grants[grant] to (if (corruptUpdate) apk.copyOf().also { "XX".toByteArray().copyInto(it) } else apk) }
        when {
            expiry == null -> json(ex, 404, error("El enlace de descarga no existe."))
            expiry < System.currentTimeMillis() -> json(ex, 410, error("El enlace de descarga ha caducado."))
            else -> send(ex, 200, "application/vnd.android.package-archive", bytes)
        }
    }

    fun parental(q: Map<String, String>): JSONObject {
        val section = q["section"].orEmpty()
        if (section !in setOf("live", "movies", "series")) throw Fail(400, "Sección no válida.")
        val needle = fold(q["q"].orEmpty().trim())
        val list = items(section).filter { fold(it.getString("name")).contains(needle) }.sortedBy { fold(it.getString("name")) }
        // Live channels come whole (the app filters and pages them itself); the others 25 a page.
        val size = if (section == "live") maxOf(1, list.size) else 25
        val page = q["page"]?.toIntOrNull()?.takeIf { it >= 1 } ?: 1
        return obj("section" to section, "page" to page, "pageCount" to maxOf(1, (list.size + size - 1) / size), "total" to list.size,
                "items" to JSONArray(list.drop((page - 1) * size).take(size).map {
                obj("id" to it.getString("id"), "name" to it.getString("name"), "categoryId" to it.getString("categoryId"))
            }))
    }

    fun profile(user: User, put: JSONObject?): JSONObject = synchronized(lock) {
        val current = profiles[user.name] ?: obj("revision" to 0L, "favorites" to JSONArray())
        if (put == null) return current
        val revision = put.optLong("revision")
        val favorites = put.optJSONArray("favorites")
        if (revision <= 0L || favorites == null) throw Fail(400, "El perfil enviado no es válido.")
        if (revision <= current.getLong("revision")) throw Fail(409, "El perfil cambió en otro dispositivo.", JSONObject(current.toString()))
        val seen = HashSet<String>()
        val clean = JSONArray()
        // A favourite is an Entry as the app writes it (EntryPreferences): kept as sent, one per kind and id.
        for (f in (0 until favorites.length()).mapNotNull(favorites::optJSONObject)) {
            val type = f.optString("type")
            val id = f.optString("id")
            if (type !in setOf("live", "movie", "movies", "series", "episode") || id.isBlank() || seen.size >= 500 ||
                !seen.add("${type.removeSuffix("s")}:$id")) continue
            clean.put(listOf("name", "categoryId", "subtitle", "poster", "parentId", "rating")
                .fold(obj("id" to id, "type" to type)) { entry, field -> entry.put(field, f.optString(field)) })
        }
        obj("revision" to revision, "favorites" to clean, "updatedAt" to Instant.now().toString()).also { profiles[user.name] = it }
    }

    fun speed(ex: HttpExchange, path: String, q: Map<String, String>) {
        ex.responseHeaders.set("Cache-Control", "no-store")
        when (path) {
            "/__down" -> {
                val bytes = q["bytes"]?.toLongOrNull()?.takeIf { it in 0..100_000_000L } ?: return send(ex, 400, "text/plain", "bytes?".toByteArray())
                ex.responseHeaders.set("Content-Type", "application/octet-stream")
                ex.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
                val chunk = ByteArray(64 * 1024)
                var left = bytes
                while (left > 0) {
                    ex.responseBody.write(chunk, 0, minOf(left, chunk.size.toLong()).toInt())
                    left -= chunk.size
                }
            }
            "/__up" -> {
                var total = 0L
                val buffer = ByteArray(64 * 1024)
                while (true) total += ex.requestBody.read(buffer).takeIf { it >= 0 } ?: break
                send(ex, 200, "application/json", obj("bytes" to total).toString().toByteArray())
            }
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    // ---- Admin (PortalStandIn) ----

    override fun apply(name: String, a: Array<Any?>): Any? {
        if (name == "stop") return stop()
        synchronized(lock) {
            fun flag(key: String, on: Boolean) = if (on) failing.add(key) else failing.remove(key)
            fun edit(change: (JSONArray) -> Unit) = edits.add { data ->
                change(data.getJSONObject(a[0] as String).getJSONArray(if (a[0] == "live") "channels" else "items"))
            }
            fun indexOf(array: JSONArray, id: Any?) = (0 until array.length()).firstOrNull { array.getJSONObject(it).getString("id") == id }
            return when (name) {
                "stopLive" -> liveDown.add(a[0] as String)
                "resumeLive" -> liveDown.remove(a[0] as String)
                "failRecent" -> flag("recent:${a[0]}", a[1] as Boolean)
                "failCategory" -> flag("category:${a[0]}:${a[1]}", a[2] as Boolean)
                "failEpisodes" -> flag("episodes:${a[0]}", a[1] as Boolean)
                "breakFile" -> if (a[2] == null) broken.remove("${a[0]}:${a[1]}") else broken.put("${a[0]}:${a[1]}", a[2] as String)
                "corruptUpdate" -> { corruptUpdate = a[0] as Boolean }
                "setUpdate" -> publish(a[0] as String, a[1] as Int, a[2] as Boolean)
                "setMaxConnections" -> { users.getValue(a[0] as String).max = a[1] as Int }
                "putItem" -> JSONObject(a[1] as String).let { item -> edit { it.put(indexOf(it, item.getString("id")) ?: it.length(), item) } }
                "removeItem" -> edit { list -> indexOf(list, a[1])?.let(list::remove) }
                "rename" -> edit { list -> indexOf(list, a[1])?.let { list.getJSONObject(it).put("name", a[2]) } }
                "keepalives" -> tickets[a[0] as String]?.keepalives ?: -1
                "activeTickets" -> activeCount(a[0] as String)
                "endTickets" -> tickets.values.forEach { it.stopped = true }
                "tickets" -> JSONArray(tickets.values.map {
                    obj("ticket" to it.id, "user" to it.user, "kind" to it.kind, "id" to it.contentId, "format" to it.format,
                            "keepalives" to it.keepalives, "active" to it.active(System.currentTimeMillis()))
                }).toString()
                "certificate" -> File(tls, "portal.crt").path
                else -> throw IllegalArgumentException(name)
            }
        }
    }
}
