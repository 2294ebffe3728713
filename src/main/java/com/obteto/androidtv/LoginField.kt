/*
 * Identifies which of the two login inputs is meant.
 */
package com.obteto.androidtv

enum class LoginField {
    Username,
    Password,
}
