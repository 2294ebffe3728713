/*
 * Cleans up what earlier update downloads left behind once a version is installed.
 * removeLegacyDownloads works on the IO dispatcher. On Android 10 and later it may first delete a
 * published MediaStore copy. It then removes the stored DownloadManager entry and the app-private
 * APK files, and finally clears the three update preference keys. Each deletion is wrapped in
 * runCatching so that one failure does not stop the rest.
 */
package com.obteto.androidtv

import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.edit
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object TvUpdateFiles {
    suspend fun removeLegacyDownloads(
        context: Context,
        preferences: SharedPreferences,
        installedVersion: String,
    ) = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) removePublishedCopy(context, installedVersion)
        val downloadId = preferences.getLong("update_download_id", -1L)
        // -1 marks a missing id; for id 42, the file App-imported-42.apk is also deleted.
        if (downloadId >= 0L) {
            runCatching { (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(downloadId) }
            removeLocal(context, "App-imported-$downloadId.apk")
        }
        removeLocal(context, preferences.getString("update_local_file", "").orEmpty())
        preferences.edit {
            remove("update_download_id")
            remove("update_download_version")
            remove("update_local_file")
        }
    }

    private fun removeLocal(context: Context, fileName: String) {
        // Each name is tried under filesDir/Descargas/Obteto and, when it is available, under the
        // external updates directory.
        if (fileName.isBlank()) return
        val managed = File(context.filesDir, "Descargas/Obteto")
        runCatching { LocalUpdateFile.resolve(managed, fileName).delete() }
        context.getExternalFilesDir("updates")?.let {
            runCatching { LocalUpdateFile.resolve(it, fileName).delete() }
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private fun removePublishedCopy(context: Context, installedVersion: String) {
        val preferences = context.getSharedPreferences("tv_update_files", Context.MODE_PRIVATE)
        // Skips the whole step unless the published copy belongs to the installed version, so the
        // record is kept for later.
        if (preferences.getString("published_version", null) != installedVersion) return
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val saved = preferences.getString("published_uri", null)?.let(Uri::parse)
        // Only a numeric item directly inside the Downloads collection is deleted.
        val plausible = saved?.takeIf {
            it.scheme == collection.scheme && it.authority == collection.authority &&
                it.pathSegments.dropLast(1) == collection.pathSegments && it.lastPathSegment?.toLongOrNull() != null
        }
        val deleted = plausible != null && runCatching {
            context.contentResolver.delete(plausible, null, null)
        }.isSuccess
        // A failed delete keeps the record so that a later call tries again, while a missing or
        // implausible URI is simply forgotten.
        if (deleted || plausible == null) {
            preferences.edit {
                remove("published_uri")
                remove("published_source")
                remove("published_version")
            }
        }
    }
}
