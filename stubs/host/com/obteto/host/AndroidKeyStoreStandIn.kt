// Stand-in for the Android Keystore (a device part): a JCA provider named "AndroidKeyStore" with an
// in-memory KeyStore of that type, an AES KeyGenerator taking KeyGenParameterSpec and an RSA
// KeyPairGenerator taking KeyGenParameterSpec or KeyPairGeneratorSpec. Generated keys are ordinary
// JDK keys filed under the spec's alias, an RSA pair with a self-signed X.509 certificate.
// install() registers it; call it inside the Robolectric sandbox (the spec classes are the sandbox's).
package com.obteto.host

import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String) = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("not supported")
        /**
         * Certificate-only entries are refused with KeyStoreException here, and isCertificateEntry
         * is always false, while the Android Keystore accepts trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("not supported")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            // Only the alias and key size are read from the spec. Purposes, block modes, paddings
            // and user-authentication settings are ignored, so the key works with any cipher and
            // mode, whereas the Android Keystore enforces them when the key is used.
            val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 128) / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { entries[spec.keystoreAlias] = Entry(it, null) }
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var size = 2048
        private lateinit var subject: X500Principal
        private lateinit var serial: BigInteger
        private lateinit var from: Date
        private lateinit var until: Date
        private var random = SecureRandom()

        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            when (params) {
                is KeyGenParameterSpec -> {
                    // Apart from the alias, size and certificate fields, the spec's restrictions
                    // such as purposes, digests and paddings are ignored here, unlike in the
                    // Android Keystore, which enforces them.
                    alias = params.keystoreAlias
                    params.keySize.takeIf { it > 0 }?.let { size = it }
                    subject = params.certificateSubject
                    serial = params.certificateSerialNumber
                    from = params.certificateNotBefore
                    until = params.certificateNotAfter
                }
                is KeyPairGeneratorSpec -> {
                    alias = params.keystoreAlias
                    params.keySize.takeIf { it > 0 }?.let { size = it }
                    subject = params.subjectDN
                    serial = params.serialNumber
                    from = params.startDate
                    until = params.endDate
                }
                else -> throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec or KeyPairGeneratorSpec")
            }
            random?.let { this.random = it }
        }

        override fun generateKeyPair(): KeyPair {
            val alias = checkNotNull(alias) { "not initialized" }
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(size, random) }.generateKeyPair()
            entries[alias] = Entry(pair.private, selfSigned(pair))
            return pair
        }

        // X.509 v3: SEQUENCE { tbs, sha256WithRSA, BIT STRING signature }, issuer = subject.
        private fun selfSigned(pair: KeyPair): Certificate {
            val algorithm = der(0x30, der(0x06, hex("2a864886f70d01010b")), hex("0500"))
            val time = SimpleDateFormat("yyyyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            val tbs = der(0x30, hex("a003020102"), der(0x02, serial.toByteArray()), algorithm, subject.encoded,
                der(0x30, der(0x18, time.format(from).toByteArray()), der(0x18, time.format(until).toByteArray())),
                subject.encoded, pair.public.encoded)
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(pair.private); update(tbs); sign() }
            val encoded = der(0x30, tbs, algorithm, der(0x03, byteArrayOf(0), signature))
            return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream())
        }

        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.reduce(ByteArray::plus)
            val n = body.size
            val length = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + body
        }

        private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    companion object {
        // One key store per class loader, i.e. per Robolectric sandbox.
        private val entries = ConcurrentHashMap<String, Entry>()

        /** Registers the provider (last, so plain getInstance("AES") etc. still reach the JDK's). */
        @JvmStatic
        fun install() {
            val current = Security.getProvider("AndroidKeyStore")
            if (current?.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (current != null) Security.removeProvider(current.name)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
