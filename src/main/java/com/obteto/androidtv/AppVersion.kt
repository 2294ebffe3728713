package com.obteto.androidtv

/** Version sent to the portal in X-App-Version and compared with published updates. */
internal const val APP_VERSION = "1.0.0"
