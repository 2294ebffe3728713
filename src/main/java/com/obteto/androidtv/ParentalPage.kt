/*
 * Holds one page of parental items, plus a page count that defaults to one.
 */
package com.obteto.androidtv

data class ParentalPage(val items: List<ParentalItem>, val pageCount: Int = 1)
