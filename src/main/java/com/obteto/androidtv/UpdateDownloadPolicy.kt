/*
 * Maps a DownloadManager status and reason into an UpdateDownloadState for display. The state
 * tells whether the download is still active and whether the APK is ready to install, and it
 * carries a Spanish message plus optional progress and size. It is a pure function: the caller
 * supplies the byte counts and whether the file header looked valid.
 */
package com.obteto.androidtv

import android.app.DownloadManager

internal object UpdateDownloadPolicy {
    fun state(
        status: Int,
        reason: Int,
        bytes: Long,
        total: Long,
        validHeader: Boolean = false,
    ): UpdateDownloadState = when (status) {
        DownloadManager.STATUS_PAUSED -> UpdateDownloadState(
            active = true,
            ready = false,
            message = when (reason) {
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Descarga pausada: esperando conexión a Internet."
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Descarga pausada: esperando una conexión Wi-Fi."
                else -> "Android está esperando para reintentar la descarga (código $reason)."
            },
        )
        DownloadManager.STATUS_RUNNING -> {
            val ratio = when {
                // Progress is known only when the total is positive; for example, 25 of 100 bytes
                // gives 0.25 and "25 %". A negative byte count is treated as 0, and clamping makes
                // an oversized byte count show 100 %.
                total > 0L -> bytes.coerceAtLeast(0L).toDouble() / total.toDouble()
                else -> null
            }
            val percent = ratio?.times(100.0)?.toInt()?.coerceIn(0, 100)
            UpdateDownloadState(
                active = true,
                ready = false,
                message = if (percent == null) {
                    "Descargando actualización…"
                } else {
                    "Descargando actualización: $percent %"
                },
                progress = ratio?.toFloat()?.coerceIn(0f, 1f),
            )
        }
        DownloadManager.STATUS_PENDING -> UpdateDownloadState(
            active = true,
            ready = false,
            message = "Descarga en espera de Android…",
        )
        // Ready needs a nonempty file, a valid header and, when the total is known, an exact size
        // match, so 900 of 1000 bytes counts as incomplete. validHeader defaults to false, so a
        // caller must pass it for a success.
        DownloadManager.STATUS_SUCCESSFUL -> if (bytes > 0L && validHeader && (total <= 0L || bytes == total)) {
            UpdateDownloadState(
                active = false,
                ready = true,
                message = "Descarga terminada. Pulsa Instalar actualización y confirma en Android.",
                progress = 1f,
                sizeBytes = bytes,
            )
        } else {
            UpdateDownloadState(
                active = false,
                ready = false,
                message = "El archivo descargado está vacío, incompleto o no tiene formato APK. Reintenta la descarga.",
            )
        }
        DownloadManager.STATUS_FAILED -> UpdateDownloadState(
            active = false,
            ready = false,
            message = when (reason) {
                // HTTP codes are checked before DownloadManager's ERROR_ constants, which lie in
                // the 1000s and so do not overlap 400..599. For 401, 403, 404 and 410 the message
                // asks the user to fetch a new link.
                401, 403, 404, 410 ->
                    "El servidor rechazó el enlace de descarga (HTTP $reason). Reintenta para obtener un enlace nuevo."
                in 400..599 -> "El servidor no pudo entregar la actualización (HTTP $reason)."
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> "No hay espacio suficiente para guardar la actualización."
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Android no puede acceder al almacenamiento de descarga."
                DownloadManager.ERROR_CANNOT_RESUME -> "La descarga no se pudo reanudar. Reintenta para obtener un enlace nuevo."
                else -> "Android no pudo descargar la actualización (código $reason). Reintenta."
            },
        )
        else -> UpdateDownloadState(
            active = false,
            ready = false,
            message = "La descarga ya no está disponible en Android. Vuelve a descargar la actualización.",
        )
    }
}
