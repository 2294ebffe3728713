/*
 * Opens the update APK on a TV or phone and returns a Spanish message for the user about the
 * outcome. On a TV it first tries the APK link in the Downloader app. If that fails, it opens the
 * Downloader listing in the device's store (Amazon's store on Amazon devices, Google Play
 * otherwise) and then a web fallback. On a phone it hands the APK link to any browser. Every
 * launch goes through open, which turns a missing or forbidden activity into false.
 */
package com.obteto.androidtv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

internal object AppUpdateLauncher {
    private const val DOWNLOADER = "com.esaba.downloader"
    private const val UPDATE_APK_URL = "https://vistaplay.example/descargas/vistaplay.apk"
    private const val DEVELOPER_DOWNLOAD = ""

    private fun downloaderIntent(): Intent = webIntent(UPDATE_APK_URL).setPackage(DOWNLOADER)

    /**
     * Resolves the Downloader intent without starting it, so callers can check whether Downloader
     * is installed and can handle the link.
     */
    fun hasDownloader(context: Context): Boolean =
        downloaderIntent().resolveActivity(context.packageManager) != null

    fun openOnTv(context: Context): String {
        if (open(context, downloaderIntent())) return "Actualización abierta en Downloader."
        val store = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("amzn://apps/android?asin=B01N0BP507"),
            ).setPackage("com.amazon.venezia")
        } else {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$DOWNLOADER"),
            ).setPackage("com.android.vending")
        }
        // The web page is opened only when the store intent fails, and either success returns the
        // install-then-return message.
        if (
            open(context, store) ||
            open(context, webIntent(DEVELOPER_DOWNLOAD))
        ) {
            return "Instala Downloader by AFTVnews y vuelve a Vistaplay para descargar la actualización."
        }
        return "Busca Downloader by AFTVnews en la tienda de tu televisor. Después vuelve a esta pantalla."
    }

    fun openOnMobile(context: Context): String =
        if (open(context, webIntent(UPDATE_APK_URL))) {
            "Descarga abierta en el navegador."
        } else {
            "No hay un navegador disponible para abrir la descarga."
        }

    private fun webIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * ActivityNotFoundException means nothing handles the intent, and SecurityException means the
     * handler may not be started by this app. Both become false, so the caller moves on to its
     * next option.
     */
    private fun open(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
}
