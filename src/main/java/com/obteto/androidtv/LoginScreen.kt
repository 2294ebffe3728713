/*
 * Shows the sign-in form and the saved accounts, and on a TV runs a focus-driven flow for typing
 * with a remote. Each TV field shows as a LoginFieldBox. Clicking it sets editingField, which
 * opens TvLoginKeyboard at the bottom, and closing the keyboard sets pendingFocus, whose effect
 * refocuses that field a frame later. Choosing the device keyboard sets systemKeyboardField, which
 * swaps that one field for a real TvInput and requests editFocus for it. Both submit paths hide
 * the keyboards, clear focus and close the TV keyboard before onSubmit. Removing a saved account
 * asks for confirmation, then returns focus to the accounts.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * The sign-in form. On a TV each field opens TvLoginKeyboard, which can hand over to the device's
 * keyboard; on a phone the fields take the device's keyboard directly.
 */
@Composable
internal fun LoginScreen(
    television: Boolean,
    username: MutableState<String>,
    password: MutableState<String>,
    error: String,
    busy: Boolean,
    savedUsernames: List<String>,
    onSubmit: () -> Unit,
    onSavedLogin: (String) -> Unit,
    onRemoveSaved: (String) -> Unit,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val window = LocalWindowInfo.current
    // The field the on-screen TV keyboard types into. Null while that keyboard is closed.
    val editingField = remember { mutableStateOf<LoginField?>(null) }
    // A field to focus after a frame. It is cleared as soon as it is read, so asking for the same
    // field again still changes the value and reruns the effect.
    val pendingFocus = remember { mutableStateOf<LoginField?>(null) }
    // The field that the device's keyboard edits on a TV, after "Teclado del dispositivo".
    var systemKeyboardField by remember { mutableStateOf<LoginField?>(null) }
    // One FocusRequester per field, used by the TV boxes and the phone inputs. On a TV, the single
    // TvInput uses editFocus instead, since only one field is ever an input there.
    val fieldFocus = remember { mapOf(LoginField.Username to FocusRequester(), LoginField.Password to FocusRequester()) }
    val editFocus = remember { FocusRequester() }
    val firstSwitchAccount = remember { FocusRequester() }
    // The account name waiting for confirmation. restoreAccountFocus is set after either answer,
    // so the effect below can put focus back on the accounts.
    val accountToRemove = remember { mutableStateOf<String?>(null) }
    val restoreAccountFocus = remember { mutableStateOf(false) }
    // Built again on each recomposition from the current controller, focus manager and states.
    // They are passed to the button, the inputs and the TV keyboard.
    val submitFromButton = LoginSubmitFromButton(keyboardController, focusManager, onSubmit, editingField)
    val submitFromKeyboard = LoginSubmitFromKeyboard(keyboardController, focusManager, onSubmit, editingField)
    val closeKeyboard = LoginCloseKeyboard(editingField, pendingFocus)

    // On a TV, focus starts on the username box after the first frame, so the remote has a target
    // at once.
    LaunchedEffect(Unit) {
        if (television) requestPrimaryFocusAfterFrame(fieldFocus.getValue(LoginField.Username))
    }
    // Runs each time pendingFocus becomes a field. Clearing it before the request means the same
    // field can be asked for again later.
    LaunchedEffect(pendingFocus.value) {
        pendingFocus.value?.let {
            pendingFocus.value = null
            requestFocusOnNextFrame(fieldFocus.getValue(it))
        }
    }
    // When a field is handed to the device keyboard, its TvInput appears with editFocus.
    // requestEditFocus then receives that requester, the keyboard controller and the window.
    LaunchedEffect(systemKeyboardField) {
        if (systemKeyboardField != null) requestEditFocus(editFocus, keyboardController, window)
    }
    LaunchedEffect(accountToRemove.value, restoreAccountFocus.value) {
        restoreAccountFocus(television, firstSwitchAccount, accountToRemove, restoreAccountFocus)
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF050B15))) {
        // While the TV keyboard is open, the bottom padding grows to 260 dp. This lets the form
        // scroll clear of the 250 dp keyboard drawn over its lower edge.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .width(460.dp)
                .verticalScroll(rememberScrollState())
                .padding(top = 36.dp, bottom = if (editingField.value != null) 260.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TvText("Obteto", fontSize = 30, fontWeight = FontWeight.Bold)
            TvText("Inicia sesión con tu cuenta", color = Muted, fontSize = 15)
            // The order of LoginField.entries decides the order of the fields on screen.
            for (field in LoginField.entries) {
                val state = if (field == LoginField.Username) username else password
                val hint = if (field == LoginField.Username) "Usuario" else "Contraseña"
                val secret = field == LoginField.Password
                // On a phone, both fields are always inputs. On a TV, only the field handed to the
                // device keyboard is an input, and the others are LoginFieldBox.
                if (!television || systemKeyboardField == field) {
                    TvInput(
                        value = state.value,
                        onValueChange = { state.value = it },
                        hint = hint,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(if (television) editFocus else fieldFocus.getValue(field)),
                        imeAction = if (secret) ImeAction.Done else ImeAction.Next,
                        onSubmit = {
                            systemKeyboardField = null
                            if (secret) submitFromKeyboard() else if (television) {
                                // Clearing systemKeyboardField swaps the input back for a box that
                                // exists only after the next composition. So on a TV, focus goes
                                // to the password box through pendingFocus, a frame later.
                                pendingFocus.value = LoginField.Password
                            } else {
                                // On a phone the password input is already composed, so focus
                                // moves at once.
                                fieldFocus.getValue(LoginField.Password).requestFocus()
                            }
                        },
                        secret = secret,
                    )
                } else {
                    // The password box shows one dot per character. For example, a 6-character
                    // password shows six dots.
                    LoginFieldBox(
                        text = if (secret) "•".repeat(state.value.length) else state.value,
                        hint = hint,
                        editing = editingField.value == field,
                        onClick = { editingField.value = field },
                        modifier = Modifier.focusRequester(fieldFocus.getValue(field)),
                    )
                }
            }
            // Disabled while busy, so a sign-in in progress cannot be started again from this
            // button.
            ActionButton(
                text = if (busy) "Entrando…" else "Entrar",
                onClick = submitFromButton,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                primary = true,
            )
            if (error.isNotBlank()) TvText(error, color = Color(0xFFFF9AA8), fontSize = 14)
            if (savedUsernames.isNotEmpty()) {
                TvText("Cuentas guardadas", color = Muted, fontSize = 13)
                // Only the first saved account's button carries firstSwitchAccount, the requester
                // that restoreAccountFocus aims at.
                savedUsernames.forEachIndexed { index, name ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ActionButton(
                            text = "Entrar como $name",
                            onClick = { onSavedLogin(name) },
                            modifier = Modifier
                                .weight(1f)
                                .then(if (index == 0) Modifier.focusRequester(firstSwitchAccount) else Modifier),
                            enabled = !busy,
                        )
                        ActionButton(text = "Quitar", onClick = { accountToRemove.value = name }, enabled = !busy)
                    }
                }
            }
            // Either answer clears accountToRemove and asks for focus to be restored, since the
            // buttons that held focus disappear.
            accountToRemove.value?.let { name ->
                TvText("¿Quitar la cuenta $name de este dispositivo?", fontSize = 14)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ActionButton(text = "Quitar cuenta", onClick = {
                        onRemoveSaved(name)
                        accountToRemove.value = null
                        restoreAccountFocus.value = true
                    })
                    ActionButton(text = "Cancelar", onClick = {
                        accountToRemove.value = null
                        restoreAccountFocus.value = true
                    })
                }
            }
        }
        // The TV keyboard covers the bottom 250 dp. Typing appends to the edited field's state,
        // and delete drops its last character, doing nothing on an empty value. Next on the
        // username moves editing to the password, and Next on the password submits. Choosing the
        // device keyboard closes this one and hands the field to systemKeyboardField.
        editingField.value?.let { field ->
            TvLoginKeyboard(
                field = field,
                onInsert = { text ->
                    val state = if (field == LoginField.Username) username else password
                    state.value += text
                },
                onDelete = {
                    val state = if (field == LoginField.Username) username else password
                    state.value = state.value.dropLast(1)
                },
                onClose = closeKeyboard,
                onSystemKeyboard = {
                    systemKeyboardField = field
                    editingField.value = null
                },
                onNext = {
                    if (field == LoginField.Username) editingField.value = LoginField.Password else submitFromKeyboard()
                },
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(250.dp),
            )
        }
    }
}

/** A login field on a TV: shows its value, or its hint, and opens the keyboard when clicked. */
@Composable
private fun LoginFieldBox(text: String, hint: String, editing: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // Local focus flag for the border. Editing also draws the focused border, so the field being
    // typed into stays marked while focus sits on the keyboard.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .fillMaxWidth()
            .background(Panel, shape)
            .border(if (focused || editing) 2.dp else 1.dp, if (focused || editing) FocusGreen else Line, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        // An empty value shows the hint in the muted colour instead.
        if (text.isEmpty()) TvText(hint, color = Muted, fontSize = 17) else TvText(text, fontSize = 17)
    }
}

/** Submits the form from its button or the keyboard: the keyboards close and focus is let go. */
internal fun loginScreenSubmitLogin(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onSubmit: () -> Unit,
    editingField: MutableState<LoginField?>,
) {
    // The keyboards close, focus is cleared and editingField is reset before onSubmit, so the form
    // is left in its resting state even if submitting changes the screen.
    keyboardController?.hide()
    focusManager.clearFocus()
    editingField.value = null
    onSubmit()
}

/** Closes the TV keyboard and hands focus back to the field it edited. */
internal fun loginScreenCloseTvKeyboard(
    editingField: MutableState<LoginField?>,
    pendingFocus: MutableState<LoginField?>,
) {
    // The order matters: the field is copied into pendingFocus before editingField is cleared,
    // otherwise null would be copied and focus would not return to the field.
    pendingFocus.value = editingField.value
    editingField.value = null
}
