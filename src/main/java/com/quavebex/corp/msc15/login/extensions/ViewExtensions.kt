package com.quavebex.corp.msc15.login.extensions

import android.view.View
import android.widget.EditText

// Runs block only for the IME action configured on this field.
fun EditText.onEditorAction(block: (View) -> Unit) {
    setOnEditorActionListener { v, actionId, _ ->
        if (actionId == imeActionId) {
            block(v)
            // Returning true consumes the action; other actions fall through to default handling.
            true
        } else {
            false
        }
    }
}
