/*
 * An IOException subtype that wraps another IOException as its cause, so storage failures can be
 * caught apart from other I/O errors.
 */
package com.obteto.androidtv

import java.io.IOException

internal class AppUpdateEdgeStorageFailure(cause: IOException) : IOException(cause)
