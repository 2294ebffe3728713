/*
 * Wraps loginScreenCloseTvKeyboard as a no-argument callback bound to the editing and
 * pending-focus states.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState

internal class LoginCloseKeyboard(
    private val editingField: MutableState<LoginField?>,
    private val pendingFocus: MutableState<LoginField?>
) : () -> Unit {
    override fun invoke() {
        loginScreenCloseTvKeyboard(editingField, pendingFocus)
    }
}
