/*
 * Returns an AES-256 key that persists across restarts. The key is kept in private shared
 * preferences as Base64, wrapped with an RSA key pair held in the Android Keystore. Later calls
 * unwrap the stored blob with the keystore private key. If the blob or the pair is missing, a new
 * AES key is generated, wrapped and stored over any old value, so a previously returned key is not
 * recovered.
 */
package com.obteto.androidtv

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

internal object LegacySessionKey {
    private const val ALIAS = "obteto_legacy_session_rsa"
    private const val WRAPPED_KEY = "wrapped_session_aes"

    fun getOrCreate(context: Context): SecretKey {
        val preferences = context.getSharedPreferences("obteto_legacy_session", Context.MODE_PRIVATE)
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        val wrapped = preferences.getString(WRAPPED_KEY, null)
        // Both pieces are required, since a blob is useless without the private key that wrapped
        // it.
        if (wrapped != null && store.containsAlias(ALIAS)) {
            cipher.init(Cipher.DECRYPT_MODE, store.getKey(ALIAS, null))
            val rawKey = cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP))
            return try {
                SecretKeySpec(rawKey, "AES")
            } finally {
                rawKey.fill(0)
            }
        }
        // Also reached when the pair exists but the preference is absent; that pair is then reused
        // to wrap the new secret.
        if (!store.containsAlias(ALIAS)) {
            val notBefore = Calendar.getInstance()
            val notAfter = notBefore.clone() as Calendar
            notAfter.add(Calendar.YEAR, 30)
            val spec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(ALIAS)
                .setKeySize(2048)
                .setSubject(X500Principal("CN=Obteto Session"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(notBefore.time)
                .setEndDate(notAfter.time)
                .build()
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
                initialize(spec)
                generateKeyPair()
            }
        }
        val secret = KeyGenerator.getInstance("AES")
            .apply { init(256) }
            .generateKey()
        cipher.init(Cipher.ENCRYPT_MODE, store.getCertificate(ALIAS).publicKey)
        val rawSecret = secret.encoded
        val wrappedSecret = try {
            cipher.doFinal(rawSecret)
        } finally {
            rawSecret.fill(0)
        }
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException instead of handing out a key that was never saved.
        check(
            preferences.edit()
                .putString(WRAPPED_KEY, Base64.encodeToString(wrappedSecret, Base64.NO_WRAP))
                .commit(),
        )
        return secret
    }
}
