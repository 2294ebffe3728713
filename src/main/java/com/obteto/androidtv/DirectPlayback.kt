/*
 * Gets direct playback URLs sent under hybrid encryption. recipient() creates a one-time nonce and
 * an RSA public key to send. decode checks that the reply echoes that nonce and unwraps an AES key
 * with RSA-OAEP. It then decrypts the AES-GCM payload bound to the nonce and checks the URL,
 * ticket and format. The returned URL carries the ticket in its fragment and is remembered in a
 * bounded map read by ticket, forget and clear. A reply without an envelope is passed through only
 * if its url is a stream path.
 */
package com.obteto.androidtv

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Regex
import org.json.JSONObject

/** Decrypts playback envelopes and remembers the ticket for each resolved playback URL. */
object DirectPlayback {
    private const val ALIAS = "obteto_playback_rsa_v1"
    /**
     * Insertion-ordered, so eviction past 256 entries removes the oldest ticket.
     */
    private val tickets = LinkedHashMap<String, String>()
    /**
     * Used below API 23. The key pair lives only in memory, so it changes when the process
     * restarts.
     */
    private val legacyKey by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

    /**
     * Synchronized so that concurrent callers cannot both generate a key pair under ALIAS.
     */
    @Synchronized
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.also { store ->
        if (!store.containsAlias(ALIAS)) {
            val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            generator.initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(false).build())
            generator.generateKeyPair()
        }
    }

    fun recipient(): JSONObject {
        // Creates 24 random bytes on each call; decode requires the reply to echo this nonce.
        val nonce = ByteArray(24).also(SecureRandom()::nextBytes)
        val public = if (Build.VERSION.SDK_INT >= 23) keyStore().getCertificate(ALIAS).publicKey else legacyKey.public
        return JSONObject().put("version", 1)
            .put("nonce", Base64.encodeToString(nonce, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            .put("publicKey", Base64.encodeToString(public.encoded, Base64.NO_WRAP))
    }

    fun decode(response: JSONObject, recipient: JSONObject): JSONObject {
        val envelope = response.optJSONObject("encryptedPlayback")
            ?: return response.also { require(Regex("""/api/app/stream/[A-Za-z0-9_-]{32}""").matches(it.optString("url"))) }
        require(envelope.getInt("version") == 1 && envelope.getString("nonce") == recipient.getString("nonce"))
        val private = if (Build.VERSION.SDK_INT >= 23) keyStore().getKey(ALIAS, null) else legacyKey.private
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(Cipher.DECRYPT_MODE, private, OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        // The length caps on the base64 text bound decoding work before the decrypt step.
        val aesKey = cipher.doFinal(envelope.decodeBytes("key", 1024))
        // The try makes sure the unwrapped AES key is zeroed even when a check below throws.
        try {
        // The key must be 32 bytes (AES-256) and the GCM IV 12 bytes; the tag length is 128 bits.
        require(aesKey.size == 32)
        val iv = envelope.decodeBytes("iv", 32)
        require(iv.size == 12)
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
        // Binds the ciphertext to this request's nonce as associated data, so a payload made for
        // another nonce fails the tag check in doFinal.
        gcm.updateAAD("obteto-playback-v1:${recipient.getString("nonce")}".toByteArray())
        val plainBytes = gcm.doFinal(envelope.decodeBytes("data", 32 * 1024))
        val plain = try { JSONObject(String(plainBytes)) } finally { plainBytes.fill(0) }
        val uri = URI(plain.getString("url"))
        // Accepts only https URLs that have a host and no user info.
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null)
        val ticket = plain.getString("ticket")
        require(Regex("[A-Za-z0-9_-]{32}").matches(ticket))
        require(plain.getString("format") in setOf("hls", "mpegts", "file"))
        val playUrl = uri.toString().substringBefore('#') + "#obteto-playback=$ticket"
        synchronized(tickets) {
            tickets[playUrl] = ticket
            while (tickets.size > 256) tickets.remove(tickets.keys.first())
        }
        return JSONObject().put("url", playUrl).put("format", plain.getString("format"))
        } finally { aesKey.fill(0) }
    }

    /**
     * Checks the length of the encoded text before decoding, and throws if the field is missing or
     * too long.
     */
    private fun JSONObject.decodeBytes(name: String, maxChars: Int): ByteArray {
        val text = getString(name)
        require(text.length <= maxChars)
        return Base64.decode(text, Base64.NO_WRAP)
    }

    fun ticket(url: String): String? = synchronized(tickets) { tickets[url] }
    fun forget(url: String) { synchronized(tickets) { tickets.remove(url) } }
    fun clear() { synchronized(tickets) { tickets.clear() } }
}
