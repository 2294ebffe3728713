/*
 * Chooses the starting category id. Movies and series open on recent when it is present. Otherwise
 * live and movies look for a category whose accent-stripped, lowercased name equals tdt or
 * estrenos del mes, or contains it as whole words. Any other kind, or no match, gives all.
 */
package com.obteto.androidtv

import java.text.Normalizer
import java.util.Locale

fun initialCategoryId(kind: String, categories: List<Pair<String, String>>): String {
    if ((kind == "movies" || kind == "series") && categories.any { it.first == "recent" }) return "recent"
    val target = when (kind) {
        "live" -> "tdt"
        "movies" -> "estrenos del mes"
        else -> return "all"
    }
    val normalized = categories.map { it.first to normalizeName(it.second) }
    return normalized.firstOrNull { it.second == target }?.first
        ?: normalized.firstOrNull { " ${it.second} ".contains(" $target ") }?.first
        ?: "all"
}

private fun normalizeName(value: String): String {
    val withoutMarks = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
    return withoutMarks.replace(Regex("[^a-z0-9]+"), " ").trim()
}
