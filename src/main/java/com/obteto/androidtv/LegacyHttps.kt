/*
 * Builds TLS settings that accept server chains trusted by either the platform roots or a bundled
 * ISRG Root X1 certificate. They are installed as the process-wide HttpsURLConnection default and
 * kept so OkHttp clients can reuse them. install must run before clientBuilder; builders made
 * earlier fall back to OkHttp's default TLS.
 */
package com.obteto.androidtv

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient

internal object LegacyHttps {
    /**
     * Written by install and read by clientBuilder, possibly on another thread, hence Volatile;
     * null until install has run.
     */
    @Volatile private var configuration: Pair<SSLSocketFactory, X509TrustManager>? = null

    fun install(context: Context) {
        // An empty in-memory store holding only the bundled root, so the second manager trusts
        // that root alone.
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        context.resources.openRawResource(R.raw.isrg_root_x1).use { raw ->
            trust.setCertificateEntry(
                "isrg-root-x1",
                CertificateFactory.getInstance("X.509").generateCertificate(raw),
            )
        }
        // A null key store makes the factory fall back to the platform's default roots.
        val platformTrustManager = trustManager(null)
        val bundledRootManager = trustManager(trust)
        // Platform roots are tried first; the bundled ISRG root is the fallback for servers.
        val manager = object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> =
                platformTrustManager.acceptedIssuers + bundledRootManager.acceptedIssuers
            override fun checkClientTrusted(
                chain: Array<X509Certificate>,
                authType: String,
            ) = platformTrustManager.checkClientTrusted(chain, authType)
            override fun checkServerTrusted(
                chain: Array<X509Certificate>,
                authType: String,
            ) {
                try {
                    platformTrustManager.checkServerTrusted(chain, authType)
                } catch (_: CertificateException) {
                    // Only a CertificateException from the platform check reaches this fallback; a
                    // rejection here propagates and fails the handshake.
                    bundledRootManager.checkServerTrusted(chain, authType)
                }
            }
        }
        val factory = SSLContext.getInstance("TLS").run {
            init(null, arrayOf(manager), null)
            socketFactory
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(factory)
        configuration = factory to manager
    }

    fun clientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder().also { builder ->
            configuration?.let { (factory, manager) -> builder.sslSocketFactory(factory, manager) }
        }

    private fun trustManager(source: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(source) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .single()
}
