/*
 * Wraps BasicTextField as a single-line field drawn in the panel style. The caller owns the text
 * through value and onValueChange. The field tracks only its own focus, in local state, and uses
 * it to thicken the border and turn it green. Every keyboard action calls onSubmit, whichever
 * imeAction is set.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One-line text field; the hint shows while it is empty, and secret text is masked. */
@Composable
fun TvInput(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Done,
    onSubmit: () -> Unit = {},
    secret: Boolean = false,
) {
    // onFocusChanged writes this flag and the decoration box reads it, so a focus change redraws
    // the border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
        cursorBrush = SolidColor(FocusGreen),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onAny = { onSubmit() }),
        decorationBox = { field ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(Panel, shape)
                    .border(if (focused) 2.dp else 1.dp, if (focused) FocusGreen else Line, shape)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) {
                // The hint is drawn in the same Box as the field and only while value is empty.
                // field() is still composed, so the cursor appears over the hint.
                if (value.isEmpty()) TvText(hint, color = Muted, fontSize = 17)
                field()
            }
        },
    )
}
