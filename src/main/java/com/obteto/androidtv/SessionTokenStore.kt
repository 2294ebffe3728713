/*
 * Encrypts a session token and a username/password pair with AES-GCM and keeps each one as a
 * Base64 string in the private "obteto_android_tv" preferences. Each stored blob is the IV
 * followed by the ciphertext, and every reader splits it at byte 12. All reads and writes use the
 * one key from getOrCreateKey, which comes from the Android Keystore on API 23 and up and from
 * LegacySessionKey below that. Credentials are written to a shared entry and to a per-user entry,
 * so a read can ask for one account or fall back to the last one saved.
 */
package com.obteto.androidtv

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object SessionTokenStore {
    private const val KEY_TOKEN = "session_token_encrypted"
    private const val KEY_CREDENTIALS = "login_credentials_encrypted"
    private const val KEY_CREDENTIALS_PREFIX = "login_credentials_account_"

    fun save(context: Context, token: String) {
        val key = getOrCreateKey(context)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        initEncryption(cipher, key)
        val iv = cipher.iv
        val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        // The IV goes first so read can recover it. Read assumes the IV is 12 bytes, which is what
        // initEncryption produces on API 22 and what the cipher picks by default for GCM.
        val payload = iv + encrypted

        context.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, Base64.encodeToString(payload, Base64.NO_WRAP))
            .apply()
    }

    fun read(context: Context): String? {
        return runCatching {
            val encoded = context.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, null) ?: return null
            val payload = Base64.decode(encoded, Base64.NO_WRAP)
            // A blob of 12 bytes or fewer has nothing after the IV. This failure, bad Base64 and a
            // failed GCM tag check all throw, so they all end in getOrElse. A blank decrypted
            // token returns null without clearing anything.
            require(payload.size > 12) { "Sesión guardada no válida" }
            val iv = payload.copyOfRange(0, 12)
            val encrypted = payload.copyOfRange(12, payload.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(context), GCMParameterSpec(128, iv))
            String(cipher.doFinal(encrypted), Charsets.UTF_8).takeIf { it.isNotBlank() }
        }.getOrElse {
            // Any decrypt failure wipes the token through clearToken, so catalog views are
            // invalidated as well. This happens, for example, after the key is replaced.
            clearToken(context)
            null
        }
    }

    fun saveCredentials(context: Context, username: String, password: String) {
        val payload = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        initEncryption(cipher, getOrCreateKey(context))
        val iv = cipher.iv
        val encrypted = cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
        // One blob is stored under both keys. A fresh IV comes from initEncryption on every call,
        // so repeated saves never reuse an IV.
        val blob = Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)

        context.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CREDENTIALS, blob)
            .putString(credentialsKey(username), blob)
            .apply()
    }

    fun readCredentials(context: Context, forUsername: String? = null): SavedCredentials? {
        return runCatching {
            val prefs = context.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
            // This value is only compared at the username check below. For example, " Ana "
            // becomes "ana" and matches a stored "Ana".
            val expectedUsername = forUsername?.trim()?.lowercase(Locale.ROOT)
            val encoded = if (forUsername.isNullOrBlank()) {
                prefs.getString(KEY_CREDENTIALS, null)
            } else {
                // If there is no per-user entry, the shared entry is used instead. The username
                // check below then rejects it when it belongs to a different account.
                prefs.getString(credentialsKey(forUsername), null) ?: prefs.getString(KEY_CREDENTIALS, null)
            } ?: return null
            val payload = Base64.decode(encoded, Base64.NO_WRAP)
            require(payload.size > 12) { "Credenciales guardadas no válidas" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(context),
                GCMParameterSpec(128, payload.copyOfRange(0, 12))
            )
            val json = JSONObject(String(cipher.doFinal(payload.copyOfRange(12, payload.size)), Charsets.UTF_8))
            val username = json.optString("username")
            val password = json.optString("password")
            if (username.isBlank() || password.isBlank()) {
                return null
            }
            if (expectedUsername != null && username.lowercase(Locale.ROOT) != expectedUsername) {
                return null
            }
            SavedCredentials(username, password)
        }.getOrNull()
    }

    fun clearToken(context: Context) {
        context.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .apply()
        ObtetoApi.invalidateCatalogViews()
    }

    fun clearCredentials(context: Context, forUsername: String? = null) {
        val prefs = context.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
        // The shared entry is only dropped when it belongs to the given user
        val clearShared = forUsername
            ?.takeIf { it.isNotBlank() }
            ?.let { readCredentials(context)?.username?.trim()?.equals(it.trim(), ignoreCase = true) == true }
            ?: false
        // clearShared is read before any removal because it decrypts the shared entry that may be
        // dropped here.
        val editor = prefs.edit()
        if (forUsername.isNullOrBlank()) {
            editor.remove(KEY_CREDENTIALS)
            // With no user given, every per-user entry is found by its prefix and removed together
            // with the shared entry.
            prefs.all.keys.filter { it.startsWith(KEY_CREDENTIALS_PREFIX) }.forEach(editor::remove)
        } else {
            editor.remove(credentialsKey(forUsername))
            if (clearShared) {
                editor.remove(KEY_CREDENTIALS)
            }
        }
        editor.apply()
    }

    /**
     * The username is trimmed and lowercased before hashing, so "  Bob" and "bob" give the same
     * key. The key is the prefix followed by 64 hex characters.
     */
    private fun credentialsKey(username: String): String {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(username.trim().lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "$KEY_CREDENTIALS_PREFIX$hash"
    }

    private fun initEncryption(cipher: Cipher, key: SecretKey) {
        // On API 22 the IV is generated explicitly instead of by the cipher
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            val iv = ByteArray(12)
            SecureRandom().nextBytes(iv)
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key)
        }
    }

    /**
     * Synchronized so that concurrent callers do not both find the alias missing and each generate
     * a key.
     */
    @Synchronized
    private fun getOrCreateKey(context: Context): SecretKey {
        // Android Keystore AES keys need API 23; older devices use a legacy key
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return LegacySessionKey.getOrCreate(context)
        }
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey("obteto_session_key", null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                "obteto_session_key",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }
}
