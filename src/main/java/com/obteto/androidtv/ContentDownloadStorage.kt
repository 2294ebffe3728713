/*
 * Picks where downloads and recordings are written and keeps that choice, plus the final location
 * of each finished file, in one private preferences file. The public destination methods pick one
 * of several targets: a chosen removable volume, a granted document tree, MediaStore Downloads, or
 * a plain directory. They return either a file-backed or a URI-backed ContentDownloadDestination,
 * which is used as open, then complete or discard. Completing stores the result URI under the file
 * name, which the lookup methods read back and check for non-empty content. URIs created but not
 * completed are kept in a pending set and deleted on the next destination call.
 */
package com.obteto.androidtv

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.system.Os
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.io.File
import java.io.FileOutputStream

internal object ContentDownloadStorage {
    /**
     * FOLDER holds a document tree URI, VOLUME and LABEL hold the chosen removable volume, and
     * PENDING holds the URI strings of unfinished documents. Finished files are stored in the same
     * preferences under their own file names.
     */
    private const val FOLDER = "folder"
    private const val VOLUME = "removable_volume"
    private const val LABEL = "folder_label"
    private const val PENDING = "incomplete_documents"
    private const val EXTERNAL_UNAVAILABLE = "Conecta la unidad externa y comprueba el acceso a la carpeta de descargas."
    private const val LEGACY_PERMISSION_REQUIRED = "Permite el acceso a Descargas para guardar en Descargas/Obteto."
    /**
     * The trailing slash is kept for MediaStore RELATIVE_PATH. It is removed when the value names
     * a subfolder of filesDir.
     */
    private const val RELATIVE_DIRECTORY = "Download/Obteto/"

    const val DEFAULT_DESTINATION = "Descargas/Obteto"

    data class Options(
        val externalLabel: String? = null,
        val connected: Boolean = false,
        val volumes: List<ExternalDownloadVolume> = emptyList(),
    )

    /**
     * The volume id comes from the stored VOLUME, else from the volume of a stored tree. If
     * neither exists, only the mounted volumes are returned, with no label and connected false.
     * connected is true only when that id matches a currently mounted volume. The label falls back
     * from the stored label to the mounted volume's label to a fixed text.
     */
    fun options(context: Context): Options {
        val prefs = context.preferences()
        val volumes = ExternalDownloadVolumes.mounted(context)
        val volumeId = prefs.getString(VOLUME, null) ?: externalTree(prefs)?.second ?: return Options(volumes = volumes)
        val volume = volumes.find { it.id == volumeId }
        return Options(
            externalLabel = prefs.getString(LABEL, null) ?: volume?.label ?: "USB o SD",
            connected = volume != null,
            volumes = volumes,
        )
    }

    /**
     * Removing FOLDER stops the tree branch from being used. commit is used so a failed write
     * surfaces here as an exception.
     */
    fun selectVolume(context: Context, id: String) {
        val volume = ExternalDownloadVolumes.mounted(context).find { it.id == id }
            ?: throw ContentDownloadFailure(EXTERNAL_UNAVAILABLE)
        val saved = context.preferences().edit()
            .remove(FOLDER)
            .putString(VOLUME, volume.id)
            .putString(LABEL, volume.label)
            .commit()
        if (!saved) throw ContentDownloadFailure("No se pudo guardar el destino de descargas.")
    }

    /**
     * With all three keys removed, destination falls through to the primary storage branches.
     */
    fun selectDefault(context: Context) {
        val saved = context.preferences().edit()
            .remove(FOLDER)
            .remove(VOLUME)
            .remove(LABEL)
            .commit()
        if (!saved) throw ContentDownloadFailure("No se pudo guardar el destino de descargas.")
    }

    /**
     * Returns the tree and its volume id only for content URIs from the external storage documents
     * authority whose tree id maps to a volume. Any parse failure gives null.
     */
    private fun externalTree(prefs: android.content.SharedPreferences): Pair<Uri, String>? {
        val tree = prefs.getString(FOLDER, null)?.toUri() ?: return null
        if (tree.scheme != "content" || tree.authority != "com.android.externalstorage.documents") return null
        val documentId = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull() ?: return null
        return tree to (ExternalDownloadVolumes.documentVolume(documentId) ?: return null)
    }

    /**
     * True only below Android Q, with shared storage mounted, no volume or tree chosen, and write
     * permission not granted. This is the case where the public Downloads fallback cannot be
     * written.
     */
    fun needsLegacyPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            hasLegacyPublicDownloads() &&
            !context.preferences().contains(VOLUME) &&
            externalTree(context.preferences()) == null &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED

    private fun hasLegacyPublicDownloads(): Boolean =
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /**
     * The target's own downloaded file takes priority. Otherwise the URI stored under the target
     * file's name is used. File URIs are returned only when the file exists and is non-empty.
     * Content URIs are returned without a check.
     */
    fun downloadedUri(context: Context, target: ContentDownloadTarget): Uri? {
        target.downloadedFile(context)?.toUri()?.let { return it }
        val saved = context.preferences().getString(target.file(context).name, null)?.toUri() ?: return null
        if (saved.scheme == "file") {
            val file = saved.path?.let(::File) ?: return null
            return saved.takeIf { file.isFile && file.length() > 0 }
        }
        return saved
    }

    fun availableDownload(context: Context, target: ContentDownloadTarget): Uri {
        val uri = downloadedUri(context, target)
            ?: throw ContentDownloadFailure("El archivo de la descarga ya no está disponible.")
        // A content URI counts as missing if opening it throws, returns null or reports size 0.
        // File URIs were already checked in downloadedUri.
        val unavailable = uri.scheme == "content" &&
            !runCatching {
                context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize != 0L } == true
            }.getOrDefault(false)
        if (unavailable) {
            val message = when {
                uri.authority != MediaStore.AUTHORITY ->
                    EXTERNAL_UNAVAILABLE
                uri.pathSegments.firstOrNull() != MediaStore.VOLUME_EXTERNAL_PRIMARY ->
                    EXTERNAL_UNAVAILABLE
                else -> "El archivo de la descarga ya no está disponible."
            }
            throw ContentDownloadFailure(message)
        }
        return uri
    }

    /**
     * Downloads pass allowDefaultFallback false, so no volume is auto-picked and the legacy case
     * throws instead of using app storage.
     */
    fun destination(context: Context, target: ContentDownloadTarget): ContentDownloadDestination =
        destination(context, target.file(context).name, allowDefaultFallback = false)

    fun recordingDestination(context: Context, name: String): ContentDownloadDestination =
        destination(context, name, allowDefaultFallback = true)

    /**
     * A missing file has length 0, so the file branch treats it as unavailable. Every failure asks
     * the user to connect the drive holding the recording.
     */
    fun recordedUri(context: Context, name: String): Uri {
        val uri = context.preferences().getString(name, null)?.toUri()
            ?: throw ContentDownloadFailure("El archivo de la grabación ya no está disponible.")
        val available = when (uri.scheme) {
            "file" -> {
                val file = uri.path?.let(::File)
                file?.length()?.let { it > 0 } == true
            }
            else -> runCatching {
                context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize != 0L } == true
            }.getOrDefault(false)
        }
        if (!available) throw ContentDownloadFailure("Conecta la unidad que contiene la grabación.")
        return uri
    }

    private fun destination(
        context: Context,
        name: String,
        allowDefaultFallback: Boolean,
    ): ContentDownloadDestination {
        val prefs = context.preferences()
        val resolver = context.contentResolver
        // Remove documents left behind by interrupted downloads; keep those that could not be deleted.
        val pending = prefs.getStringSet(PENDING, emptySet()).orEmpty()
        // deletePending returns true when the document is gone. Documents that could not be
        // deleted stay in the set and are retried on the next call.
        val remaining = pending.filterNot { deletePending(context, it.toUri()) }.toSet()
        if (remaining != pending) prefs.edit().putStringSet(PENDING, remaining).apply()
        val volumes = ExternalDownloadVolumes.mounted(context)
        // Recordings go to the first mounted removable volume when nothing has been chosen.
        val selectedVolume = prefs.getString(VOLUME, null)
            ?: volumes.firstOrNull()?.id.takeIf { allowDefaultFallback && externalTree(prefs) == null }
        selectedVolume?.let { id ->
            val volume = volumes.find { it.id == id }
                ?: throw ContentDownloadFailure(EXTERNAL_UNAVAILABLE)
            // On Q and later, a volume with a MediaStore name goes through MediaStore. Otherwise
            // the file is written into appDownloads/Obteto, and a volume without appDownloads
            // throws.
            return volume.mediaVolume?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }?.let { mediaVolume ->
                mediaDestination(context, prefs, name, mediaVolume)
            } ?: fileDestination(
                prefs,
                File(volume.appDownloads ?: throw ContentDownloadFailure(EXTERNAL_UNAVAILABLE), "Obteto"),
                name,
            )
        }
        externalTree(prefs)?.let { (tree, volumeId) ->
            val mountedExternal = ExternalDownloadVolumes.mounted(context).any { it.id == volumeId } &&
                resolver.persistedUriPermissions.any {
                    it.uri == tree && it.isReadPermission && it.isWritePermission
                }
            if (!mountedExternal) throw ContentDownloadFailure(EXTERNAL_UNAVAILABLE)
            val parent = DocumentsContract.buildDocumentUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree),
            )
            return UriDownloadDestination(
                context,
                prefs,
                fileName = name,
                accessError = EXTERNAL_UNAVAILABLE,
                create = {
                    runCatching {
                        // Recordings are created as MPEG-TS and downloads as octet-stream. The
                        // provider receives the Obteto- prefixed name.
                        DocumentsContract.createDocument(
                            resolver,
                            parent,
                            if (allowDefaultFallback) "video/mp2t" else "application/octet-stream",
                            "Obteto-$name",
                        )
                    }.getOrNull()
                },
            )
        }
        // With nothing chosen on Q and later, files go to MediaStore Downloads on the primary
        // volume, under Download/Obteto.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mediaDestination(context, prefs, name, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        if (needsLegacyPermission(context)) {
            // Without the legacy permission, recordings fall back to filesDir/Download/Obteto,
            // while downloads fail with a request for access.
            if (!allowDefaultFallback) throw ContentDownloadFailure(LEGACY_PERMISSION_REQUIRED)
            return fileDestination(prefs, File(context.filesDir, RELATIVE_DIRECTORY.removeSuffix("/")), name)
        }
        // The public Downloads directory is used only while shared storage is mounted. Otherwise
        // filesDir/Download is used.
        val downloads = if (hasLegacyPublicDownloads()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        } else {
            File(context.filesDir, Environment.DIRECTORY_DOWNLOADS)
        }
        return fileDestination(prefs, File(downloads, "Obteto"), name)
    }

    /**
     * The file on disk carries the Obteto- prefix, but the stored key is the bare name that the
     * lookup methods query. If the commit fails, complete deletes the renamed file.
     */
    private fun fileDestination(
        prefs: android.content.SharedPreferences,
        directory: File,
        fileName: String,
    ): ContentDownloadDestination = InternalDownloadDestination(File(directory, "Obteto-$fileName")) { file ->
        val saved = prefs.edit().putString(fileName, file.toUri().toString()).commit()
        if (!saved) throw ContentDownloadFailure("No se pudo guardar la descarga.")
    }

    /**
     * Bytes go to a sibling .part file, which is renamed to the final name only on complete. Until
     * then, the final path never holds a partial file.
     */
    class InternalDownloadDestination(
        private val file: File,
        private val onComplete: (File) -> Unit = {},
    ) : ContentDownloadDestination {
        private val directory = file.parentFile ?: throw ContentDownloadFailure("No se pudo abrir el almacenamiento.")
        private val temporary = File(directory, "${file.name}.part")

        init {
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw ContentDownloadFailure("No se pudo abrir el almacenamiento.")
            }
            // Any leftover partial file from an earlier attempt is removed before writing starts.
            temporary.delete()
            ContentDownloadTransfer.checkSpace(directory.usableSpace, 0)
        }

        // The sink gets a callback that reads the directory's free space each time it is asked.
        override fun open(): ContentDownloadSink =
            ContentDownloadSink(FileOutputStream(temporary)) { directory.usableSpace }

        override fun complete() {
            if (!temporary.renameTo(file)) throw ContentDownloadFailure("No se pudo guardar la descarga.")
            try {
                onComplete(file)
            } catch (error: Exception) {
                // If the file cannot be recorded, it is deleted so no finished file exists without
                // its stored entry, and the error is rethrown.
                file.delete()
                throw error
            }
        }

        override fun discard() {
            temporary.delete()
        }
    }

    /**
     * Rows are inserted with IS_PENDING 1 and switched to 0 by publish. The update must change
     * exactly one row, otherwise complete fails before anything is stored.
     */
    private fun mediaDestination(
        context: Context,
        prefs: android.content.SharedPreferences,
        fileName: String,
        volume: String,
    ): ContentDownloadDestination {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(volume)
        return UriDownloadDestination(
            context,
            prefs,
            fileName = fileName,
            accessError = "No se pudo guardar en Descargas/Obteto.",
            create = {
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "Obteto-$fileName")
                    put(
                        MediaStore.MediaColumns.MIME_TYPE,
                        if (fileName.endsWith(".ts")) "video/mp2t" else "application/octet-stream",
                    )
                    put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_DIRECTORY)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }.let { resolver.insert(collection, it) }
            },
            publish = { uri ->
                val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                if (resolver.update(uri, values, null, null) != 1) {
                    throw ContentDownloadFailure("No se pudo dejar disponible la descarga.")
                }
            },
        )
    }

    /**
     * create and publish are supplied by the caller. Pending holds the URI from the last open
     * until complete or discard clears it.
     */
    private class UriDownloadDestination(
        private val context: Context,
        private val prefs: android.content.SharedPreferences,
        private val fileName: String,
        private val accessError: String,
        private val create: () -> Uri?,
        private val publish: (Uri) -> Unit = {},
    ) : ContentDownloadDestination {
        private val resolver = context.contentResolver
        private var pending: Uri? = null

        override fun open(): ContentDownloadSink {
            // The new URI is committed to PENDING before the descriptor is opened. If the process
            // dies mid-transfer, the next destination call deletes it.
            val uri = runCatching(create).getOrNull() ?: throw ContentDownloadFailure(accessError)
            pending = uri
            val remembered = prefs.edit()
                .putStringSet(PENDING, pendingDocuments() + uri.toString())
                .commit()
            if (!remembered) throw ContentDownloadFailure("No se pudo preparar la descarga.")
            val descriptor = runCatching { resolver.openFileDescriptor(uri, "rw") }
                .getOrNull() ?: throw ContentDownloadFailure(accessError)
            return ContentDownloadSink(ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                val filesystem = runCatching { Os.fstatvfs(descriptor.fileDescriptor) }.getOrNull()
                    ?: throw ContentDownloadFailure("No se pudo comprobar el espacio de la carpeta seleccionada.")
                // Free bytes are f_bavail times f_frsize, or f_bsize when f_frsize is 0. For
                // example, 1000 blocks of 4096 give 4,096,000 bytes.
                val blockSize = filesystem.f_frsize.takeIf { it > 0 } ?: filesystem.f_bsize
                filesystem.f_bavail.coerceAtLeast(0) * blockSize
            }
        }

        override fun complete() {
            val uri = pending ?: throw ContentDownloadFailure("No se pudo guardar la descarga.")
            val value = uri.toString()
            // publish runs first, so the stored name never points to a row that is still pending.
            // Pending is cleared only after the commit, so a failure still lets discard delete the
            // entry.
            publish(uri)
            val saved = prefs.edit()
                .putString(fileName, value)
                .putStringSet(PENDING, pendingDocuments() - value)
                .commit()
            if (!saved) throw ContentDownloadFailure("No se pudo guardar la descarga.")
            pending = null
        }

        override fun discard() {
            val uri = pending ?: return
            val value = uri.toString()
            // If deletion fails, the URI stays in PENDING for a later retry. The name entry is
            // dropped only when it points to this URI.
            val deleted = deletePending(context, uri)
            val editor = prefs.edit()
            if (prefs.getString(fileName, null) == value) editor.remove(fileName)
            editor.putStringSet(
                PENDING,
                if (deleted) pendingDocuments() - value else pendingDocuments() + value,
            )
            editor.apply()
        }

        // The + and - operators build new sets, so the set returned by the preferences is never
        // modified in place.
        private fun pendingDocuments(): Set<String> = prefs.getStringSet(PENDING, emptySet()).orEmpty()
    }

    /**
     * MediaStore rows are removed through ContentResolver.delete and counted. Other URIs are
     * treated as documents, and any exception yields false.
     */
    private fun deletePending(context: Context, uri: Uri): Boolean = runCatching {
        if (uri.authority == MediaStore.AUTHORITY) {
            context.contentResolver.delete(uri, null, null) > 0
        } else {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        }
    }.getOrDefault(false)

    /**
     * Settings, the pending set and the name-to-URI entries all share this one private file.
     */
    private fun Context.preferences() =
        getSharedPreferences("content_download_storage", Context.MODE_PRIVATE)
}
