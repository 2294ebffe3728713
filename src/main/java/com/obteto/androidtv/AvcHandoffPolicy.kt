/*
 * Decides whether an H.264 track is interlaced by parsing the SPS units found in its
 * initialization buffers. Each buffer is scanned for possible NAL starts, and any SPS that
 * Media3's NalUnitUtil parses with frame_mbs_only_flag cleared marks the track interlaced.
 */
package com.obteto.androidtv

import androidx.media3.container.NalUnitUtil

/** Detects interlaced AVC from its codec initialization data [initializationData]. */
internal object AvcHandoffPolicy {
    fun interlaced(mime: String?, initializationData: List<ByteArray>): Boolean {
        if (mime != "video/avc") return false
        // Only the first eight buffers are checked, and empty buffers or those over 64 KiB are
        // skipped.
        return initializationData.take(8).any { extra ->
            if (extra.isEmpty() || extra.size > 65_536) return@any false
            val nalOffsets = buildSet {
                // Cover a raw lead NAL byte and both Annex B start code lengths.
                if ((extra[0].toInt() and 0x1f) == 7) add(0)
                var prefix = 0
                while (prefix + 2 < extra.size) {
                    val startCodeSize = when {
                        extra[prefix].toInt() == 0 && extra[prefix + 1].toInt() == 0 -> when {
                            extra[prefix + 2].toInt() == 1 -> 3
                            prefix + 3 < extra.size && extra[prefix + 2].toInt() == 0 &&
                                extra[prefix + 3].toInt() == 1 -> 4
                            else -> null
                        }
                        else -> null
                    }
                    if (startCodeSize == null) {
                        prefix++
                    } else {
                        add(prefix + startCodeSize)
                        // Jumping 3 bytes skips the 00 00 of this start code; for the 4-byte form
                        // it lands on the final 01, which cannot begin another code.
                        prefix += 3
                    }
                }
            }
            nalOffsets.any { offset ->
                offset < extra.size && (extra[offset].toInt() and 0x1f) == 7 &&
                    runCatching {
                        // Malformed data that fails to parse counts as not interlaced at this
                        // offset.
                        NalUnitUtil.parseSpsNalUnit(extra, offset, extra.size)
                    }.getOrNull()?.frameMbsOnlyFlag == false
            }
        }
    }
}
