package com.obteto.androidtv

/** A user name and password stored by SessionTokenStore.saveCredentials. */
data class SavedCredentials(
    val username: String,
    val password: String,
)
