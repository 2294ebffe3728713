/*
 * Makes loadParentalItems callable as an object and passes section, query and page through
 * unchanged.
 */
package com.obteto.androidtv

internal object ParentalLoader {
    suspend operator fun invoke(section: String, query: String, page: Int): ParentalPage =
        loadParentalItems(section, query, page)
}
