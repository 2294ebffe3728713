/*
 * One removable download volume: id, label, optional MediaStore volume name and app folder.
 */
package com.obteto.androidtv

import java.io.File

data class ExternalDownloadVolume(
    val id: String,
    val label: String,
    val mediaVolume: String? = null,
    val appDownloads: File? = null,
)
