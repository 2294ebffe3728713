/*
 * Stand-in for the portal API (https://media-portal.example) and the speed-test host
 * (https://speed.cloudflare.com), used by the start and tests; not part of the app.
 * This file: the handle that the start and tests hold (start, stop and the admin controls).
 */
package com.obteto.host

import java.io.File
import java.util.function.BiFunction

/**
 * One server per JVM, on port 443 of the address stubs/host/hosts gives media-portal.example, data
 * from stubs/host/data/portal.json (-Dportal.standin.home=<dir> to move stubs/host). The running
 * server is registered in the system properties as a BiFunction (a JDK type), so this class loaded
 * again by another class loader (another Robolectric sandbox) reaches the same server.
 */
class PortalStandIn private constructor(private val server: BiFunction<String, Array<Any?>, Any?>) {
    companion object {
        private const val KEY = "com.obteto.host.PortalStandIn.server"

        /** Starts the server, or returns the running one. */
        @JvmStatic
        fun start(): PortalStandIn = synchronized(System.getProperties()) {
            @Suppress("UNCHECKED_CAST")
            val running = System.getProperties()[KEY] as? BiFunction<String, Array<Any?>, Any?>
            PortalStandIn(running ?: PortalServer(File(System.getProperty("portal.standin.home") ?: "stubs/host").absoluteFile)
                .also { it.start(); System.getProperties()[KEY] = it })
        }

        internal fun unregister() = synchronized(System.getProperties()) { System.getProperties().remove(KEY) }
    }

    private fun call(name: String, vararg args: Any?): Any? = server.apply(name, arrayOf(*args))

    /** Stops the server; a later start() makes a new one with fresh state (tokens, tickets, profiles). */
    fun stop() { call("stop") }

    /** Ends every ticket issued so far, as if each playback had sent its stop. */
    fun endTickets() { call("endTickets") }

    /** Live channel [channelId] stops (playlist and segments 503, an MPEG-TS stream ends) until [resumeLive]. */
    fun stopLive(channelId: String) { call("stopLive", channelId) }
    fun resumeLive(channelId: String) { call("resumeLive", channelId) }

    /** While set, GET /vod answers 503: the "recent" list of [kind] ("movies"/"series"), or one category. */
    fun failRecent(kind: String, fail: Boolean = true) { call("failRecent", kind, fail) }
    fun failCategory(kind: String, categoryId: String, fail: Boolean = true) { call("failCategory", kind, categoryId, fail) }

    /** While set, the episode list of one series answers 503. */
    fun failEpisodes(seriesId: String, fail: Boolean = true) { call("failEpisodes", seriesId, fail) }

    /**
     * The media of [kind] ("movie"/"episode") [id] is served broken: "short" declares the full length
     * and closes after half of it, "corrupt" sends an HTML page with status 200; null repairs it.
     */
    fun breakFile(kind: String, id: String, mode: String?) { call("breakFile", kind, id, mode) }

    /** While set, the update file has a damaged header (same length, so its SHA-256 no longer matches). */
    fun corruptUpdate(corrupt: Boolean = true) { call("corruptUpdate", corrupt) }

    /** Publishes another update version (a new APK: size and SHA-256 change). */
    fun setUpdate(version: String, versionCode: Int, required: Boolean = false) { call("setUpdate", version, versionCode, required) }

    /** Simultaneous playback tickets allowed for one account (more gets 409). */
    fun setMaxConnections(username: String, count: Int) { call("setMaxConnections", username, count) }

    /**
     * Catalog edits, shown after the next POST /api/app/refresh-lists (which also re-reads the data
     * file). [section]: "live", "movies" or "series"; [itemJson]: one object with an "id".
     */
    fun putItem(section: String, itemJson: String) { call("putItem", section, itemJson) }
    fun removeItem(section: String, id: String) { call("removeItem", section, id) }
    fun rename(section: String, id: String, name: String) { call("rename", section, id, name) }

    /** Keepalives counted for [ticket] (-1: never issued); active tickets of [username]; all tickets as a JSON array. */
    fun keepalives(ticket: String): Int = call("keepalives", ticket) as Int
    fun activeTickets(username: String): Int = call("activeTickets", username) as Int
    fun ticketsJson(): String = call("tickets") as String

    /** The server's certificate (PEM), for curl --cacert. */
    fun certificate(): File = File(call("certificate") as String)
}
