/*
 * Same fields and same loginScreenSubmitLogin call as LoginSubmitFromButton, so both callbacks
 * submit in exactly the same way; changing one without the other makes them differ.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class LoginSubmitFromKeyboard(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onSubmit: () -> Unit,
    private val editingField: MutableState<LoginField?>
) : () -> Unit {
    override fun invoke() {
        loginScreenSubmitLogin(keyboardController, focusManager, onSubmit, editingField)
    }
}
