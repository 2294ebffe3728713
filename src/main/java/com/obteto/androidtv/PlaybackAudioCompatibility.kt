/*
 * True only on a television at API 34 with one case-insensitive manufacturer and model, listing
 * armeabi-v7a but not arm64-v8a.
 */
package com.obteto.androidtv

object PlaybackAudioCompatibility {
    fun zteStereo(television: Boolean, manufacturer: String, model: String, api: Int, abis: List<String>) =
        television && manufacturer.equals("ZTE", ignoreCase = true) &&
            model.equals("zBox 1", ignoreCase = true) && api == 34 &&
            abis.contains("armeabi-v7a") && "arm64-v8a" !in abis
}
