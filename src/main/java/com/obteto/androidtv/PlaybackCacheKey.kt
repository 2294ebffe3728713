package com.obteto.androidtv

import java.security.MessageDigest

// Cache key built from the SHA-256 of the URL without its fragment.
fun playbackCacheKey(url: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(url.substringBefore('#').toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, giving a 64-character suffix.
    return "obteto:${digest.joinToString(separator = "") { "%02x".format(it) }}"
}
