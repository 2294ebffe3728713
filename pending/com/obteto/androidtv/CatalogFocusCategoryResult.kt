package com.obteto.androidtv

/**
 * Suspends nothing and returns its argument unchanged.
 */
private suspend fun catalogFocusCategoryResult(value: Boolean): Boolean = value
