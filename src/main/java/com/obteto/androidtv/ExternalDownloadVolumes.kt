/*
 * Finds mounted removable volumes for downloads and maps document ids to volume ids. mounted
 * gathers the app's secondary Downloads directories that are mounted and removable, keyed by
 * volume UUID or a path-derived id. On API 24+ it lists removable non-primary volumes from
 * StorageManager, pairing each with its MediaStore name and its directory from that map.
 * Directories that no such volume claims follow, with numbered generic labels.
 */
package com.obteto.androidtv

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import java.io.File
import java.util.Locale

object ExternalDownloadVolumes {
    // Short (xxxx-xxxx) or full UUID form of a storage volume id.
    private val filesystemId = Regex(
        "(?:[0-9a-f]{4}-[0-9a-f]{4}|" +
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})",
    )

    /**
     * Returns the lowercased prefix before the first colon only if it looks like a filesystem id:
     * "1A2B-3C4D:Download/x" gives "1a2b-3c4d", while "primary:Download" gives null.
     */
    fun documentVolume(documentId: String): String? {
        if (!documentId.contains(':')) return null
        val prefix = documentId.substringBefore(':').lowercase(Locale.ROOT)
        return prefix.takeIf { it.matches(filesystemId) }
    }

    fun mounted(context: Context): List<ExternalDownloadVolume> {
        // Index 0 is primary shared storage, so it is dropped; null entries are volumes not
        // currently available.
        val appDirectories = runCatching {
            context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)
        }.getOrNull().orEmpty().drop(1).filterNotNull()
        val mountedDirectories = appDirectories.filter { directory ->
            runCatching {
                Environment.getExternalStorageState(directory) == Environment.MEDIA_MOUNTED &&
                    Environment.isExternalStorageRemovable(directory)
            }.getOrDefault(false)
        }
        // On a duplicate key the later directory wins; without a StorageManager UUID the id falls
        // back to legacyId.
        val mountedById = mountedDirectories.associateBy { directory ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.getSystemService(StorageManager::class.java)
                    ?.getStorageVolume(directory)
                    ?.uuid
                    ?.lowercase(Locale.ROOT)
                    ?: legacyId(directory)
            } else {
                legacyId(directory)
            }
        }
        val mediaVolumes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { MediaStore.getExternalVolumeNames(context) }.getOrDefault(emptySet())
        } else {
            emptySet()
        }
        val fromStorageManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.getSystemService(StorageManager::class.java)
                ?.storageVolumes
                .orEmpty()
                .mapNotNull { volume ->
                    val id = volume.uuid?.lowercase(Locale.ROOT) ?: return@mapNotNull null
                    if (!volume.isPrimary && !volume.isEmulated && volume.isRemovable &&
                        volume.state == Environment.MEDIA_MOUNTED
                    ) {
                        // Before API 30 the UUID stands in as the MediaStore name; it is kept only
                        // if MediaStore lists it and it is not the primary volume.
                        ExternalDownloadVolume(
                            id = id,
                            label = volume.getDescription(context),
                            mediaVolume = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.mediaStoreVolumeName else id)
                                ?.takeIf { it in mediaVolumes && it != "external_primary" },
                            appDownloads = mountedById[id],
                        )
                    } else {
                        null
                    }
                }
                .filter { it.mediaVolume != null || it.appDownloads != null }
        } else {
            emptyList()
        }
        val fromMountedDirectories = mountedById
            .filterKeys { id -> fromStorageManager.none { it.id == id } }
            .entries
            .mapIndexed { index, (id, directory) ->
                ExternalDownloadVolume(
                    id = id,
                    label = "USB o SD ${index + 1}",
                    appDownloads = directory,
                )
            }
        return fromStorageManager + fromMountedDirectories
    }

    /**
     * Takes the segment before /Android/, so /storage/1a2b-3c4d/Android/data gives 1a2b-3c4d;
     * otherwise "app:" plus the absolute path keeps keys distinct.
     */
    private fun legacyId(directory: File): String {
        val raw = directory.path.substringBefore("/Android/").substringAfterLast('/')
            .lowercase(Locale.ROOT)
        return raw.takeIf { it.matches(filesystemId) }
            ?: "app:${directory.absolutePath}"
    }
}
