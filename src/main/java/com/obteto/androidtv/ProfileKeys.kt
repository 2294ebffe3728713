package com.obteto.androidtv

import androidx.compose.runtime.State
import java.util.Locale

/** A preference key of the signed-in account: every account keeps its values apart. */
internal fun profileKey(username: State<String?>, name: String): String =
    "account_${username.value.orEmpty().trim().lowercase(Locale.ROOT)}_$name"
