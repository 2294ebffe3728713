package com.obteto.androidtv

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale

data class ContentDownloadTarget(
    val owner: String,
    val kind: String,
    val id: String,
    val seriesId: String = ""
) {
    init {
        // Movies carry no series id; episodes need a numeric one.
        require(owner.isNotBlank() && id.matches(Regex("[0-9]+")))
        require((kind == "movie" && seriesId.isEmpty()) || (kind == "episode" && seriesId.matches(Regex("[0-9]+"))))
    }

    // The file name is the SHA-256 hex of the normalized owner, kind, series id and id.
    fun file(context: Context): File {
        // The NUL separator keeps fields from merging, so ids "12","3" and "1","23" hash
        // differently. The owner's case and surrounding spaces are ignored.
        val key = listOf(owner.trim().lowercase(Locale.ROOT), kind, seriesId, id).joinToString("\u0000")
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        return File(File(context.filesDir, "content-downloads"), digest.joinToString("") { "%02x".format(it) } + ".video")
    }

    /**
     * A missing or zero-length file returns null, so an empty leftover counts as not downloaded.
     */
    fun downloadedFile(context: Context): File? = file(context).takeIf { it.isFile && it.length() > 0 }
}
