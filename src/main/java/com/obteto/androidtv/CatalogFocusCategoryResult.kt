package com.obteto.androidtv

/**
 * Suspends nothing and returns its argument unchanged.
 */
internal suspend fun catalogFocusCategoryResult(value: Boolean): Boolean = value
